package fr.solmedex.cps.model;

import lombok.Builder;
import lombok.Getter;

/** Le porteur de la carte CPS et, si elle est sélectionnée, son activité */
@Getter
@Builder
public class CpsCardInfo {
    private String nationalId;
    private String lastName;
    private String firstName;
    private String profession;
    /**
     * Both structure fields stay null unless readInfo selects the activity.
     */
    private String structureId;
    private String structureName;
}
