package info.telsavo.TravelInterpreter.util;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The user database "database.xmf": languages, their names in every interface locale, the phrase
 * texts of every interface locale and the transcription tables. It is created from the SQL script
 * shipped in the assets, one statement per line.
 */
public class UserDatabaseHelper extends SQLiteOpenHelper {
    private static final String NAME = "database.xmf";
    private static final String SCRIPT = "database.sql";
    private static final int VERSION = 1;

    private final Context context;

    public UserDatabaseHelper(Context context) {
        super(context, NAME, null, VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            InputStream input = context.getAssets().open(SCRIPT);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1)
                output.write(buffer, 0, count);
            input.close();

            for (String statement : output.toString("UTF-8").split(";\n")) {
                if (statement.trim().length() > 0)
                    db.execSQL(statement);
            }
        } catch (IOException e) {
            throw new SQLException("Cannot read " + SCRIPT, e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
