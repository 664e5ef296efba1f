package model;

import java.util.ArrayList;

public class SerialLoader {

    /**
     * The update-club members stored under the serial: none yet, the update-club issue brings
     * their table.
     */
    public static ArrayList load(String serial) {
        return new ArrayList();
    }
}
