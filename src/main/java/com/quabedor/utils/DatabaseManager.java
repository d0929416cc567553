package com.quabedor.utils;

import android.content.Context;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps one DatabaseInformation serialised in a private file, so it survives a restart.
 */
public class DatabaseManager {

    private static final String FILE_NAME = "database_information";

    /**
     * Returns a fresh DatabaseInformation when nothing was written yet or the file is unreadable.
     */
    public static DatabaseInformation ReadDatabaseInformation(Context context) {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(FILE_NAME))) {
            return (DatabaseInformation) in.readObject();
        } catch (Exception e) {
            return new DatabaseInformation();
        }
    }

    public static void WriteDatabaseInformation(Context context, DatabaseInformation databaseInformation) {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE))) {
            out.writeObject(databaseInformation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
