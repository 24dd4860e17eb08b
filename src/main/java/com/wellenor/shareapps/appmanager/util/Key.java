/*
 * Describes one column of a SQL table as a name, one of the storage type names and a set of bit
 * flags. getSchema turns these into the column-definition text used in a table schema.
 */
package com.wellenor.shareapps.appmanager.util;

public class Key {
    public static final String TYPE_BLOB = "BLOB";
    public static final String TYPE_INTEGER = "INTEGER";
    public static final String TYPE_NULL = "NULL";
    public static final String TYPE_REAL = "REAL";
    public static final String TYPE_TEXT = "TEXT";

    /**
     * Flags are combined with |; a column gets "not null" unless flag_canBeNull is set.
     */
    public static final int flag_canBeNull = 0b1;
    public static final int flag_isPrimary = 0b10;
    public static final int flag_autoincrement = 0b100;

    public String name;
    public String type;
    public int flags;

    /**
     * Flags 0 make a column that is not nullable, not a primary key and not autoincrement.
     */
    public Key(String name, String type){
        this(name,type,0);
    }

    public Key(String name, String type, int flags){
        this.name = name;
        this.type = type;
        this.flags = flags;
    }

    /**
     * Starts with "name type" and appends clauses by flag, e.g. name "id", type INTEGER and flags
     * 0b110 give "id INTEGER not null primary key autoincrement".
     */
    public String getSchema() {
        StringBuilder sb =
        new StringBuilder(name + " " + type);
        if((flags & flag_canBeNull) == 0){
            sb.append(" not null");
        }
        if((flags & flag_isPrimary) != 0){
            sb.append(" primary key");
        }
        if((flags & flag_autoincrement) != 0){
            sb.append(" autoincrement");
        }
        return sb.toString();
    }

    @Override
    public String toString(){
        return name;
    }
}
