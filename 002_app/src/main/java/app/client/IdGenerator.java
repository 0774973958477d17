/*
 * Returns a 35-character id: a time-and-random UUID string with its four dashes replaced by one
 * random digit and its first character dropped.
 */
package app.client;

import java.util.Random;
import java.util.UUID;

public class IdGenerator {
    public static String generateId() {
        Random rd = new Random();
        String id = new UUID(System.currentTimeMillis(), rd.nextLong()).toString();
        id = id.replace("-", Integer.toString(Math.abs((int) (Math.random() * 10))));
        id = id.substring(1);
        return id;
    }
}
