package model;

/**
 * A record with an ID; 0 or less until it is stored.
 */
public abstract class DbEntity {

    public int id;
}
