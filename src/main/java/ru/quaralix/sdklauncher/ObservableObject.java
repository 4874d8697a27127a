/*
 * Holds one process-wide Observable; updateValue marks it changed and hands the string to every
 * registered observer while holding the instance's lock.
 */
package ru.quaralix.sdklauncher;

import java.util.Observable;

public class ObservableObject extends Observable {
    private static final ObservableObject instance = new ObservableObject();

    public static ObservableObject getInstance() {
        return instance;
    }

    public void updateValue(String value) {
        synchronized (this) {
            setChanged();
            notifyObservers(value);
        }
    }
}
