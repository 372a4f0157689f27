package it.fenbetra.mycars;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** Test helper: the data adapters, DBHelper and LicenseManager are singletons that would keep the previous test's state. */
public final class TestDb {
    private TestDb() {
    }

    /** Clears the static instance of every class in the Database package, and LicenseManager's cached flags. */
    public static void resetSingletons() throws Exception {
        for (String file : new File("src/main/java/it/fenbetra/mycars/Database").list()) {
            Class<?> c = Class.forName("it.fenbetra.mycars.Database." + file.replace(".java", ""));
            for (Field f : c.getDeclaredFields())
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
        }
        Field license = LicenseManager.class.getDeclaredField("instance");
        license.setAccessible(true);
        license.set(null, null);
    }
}
