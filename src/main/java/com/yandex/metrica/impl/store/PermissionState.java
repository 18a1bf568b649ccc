/*
 * Immutable name and granted flag, one for each row that PermissionDao reads from the permissions
 * table.
 */
package com.yandex.metrica.impl.store;

/**
 * A permission's stored state: its name and whether it is granted.
 */
public class PermissionState {

    public final String name;
    public final boolean granted;

    public PermissionState(String name, boolean granted) {
        this.name = name;
        this.granted = granted;
    }
}
