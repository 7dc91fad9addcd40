package fr.solmedex.cps.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Un lecteur de carte (slot PKCS#11) */
@Getter
@AllArgsConstructor
public class CardReaderInfo {
    /**
     * Slot id, the value expected by selectReader.
     */
    private long id;
    private String name;
    private boolean cardPresent;
}
