/*
 * Command-line tool that turns a database password into the SimplePassKit encoded form, or with
 * "-d" turns such a form back into plain text, then prints the result and exits with -1 on bad
 * arguments or a cipher failure.
 */
import com.tortelor.common.security.SimplePassKit;

import java.security.GeneralSecurityException;

public class DBPassMaker {

    public static void main(String[] args) {

        boolean encrypt = true;
        // Stays null unless a key argument follows the text, and SimplePassKit then falls back to
        // CipherKit's default password.
        String key = null;
        String password = "";

        if (args.length < 1) {
            System.out.println("DBPassMaker <password>");
            System.exit(-1);
        }
        if (args[0].equalsIgnoreCase("-d")) {
            // Encoded input of 16 characters or fewer is rejected with the usage line before any
            // decoding.
            if (args.length < 2 || args[1].length() <= 16) {
                System.out.println("DBPassMaker -d <password>");
                System.exit(-1);
            }
            encrypt = false;
            password = args[1];
            if (args.length >= 3) {
                key = args[2];
            }
        } else {
            password = args[0];
            if (args.length >= 2) {
                key = args[1];
            }
        }

        if (encrypt) {
            try {
                System.out.println(SimplePassKit.encrypt(password, key));
            } catch (GeneralSecurityException e) {
                System.out.println("DBPassMaker encrypt error.");
                e.printStackTrace();
                System.exit(-1);
            }
        } else {
            try {
                System.out.println(SimplePassKit.decrypt(password, key));
            } catch (GeneralSecurityException e) {
                System.out.println("DBPassMaker decrypt error.");
                System.exit(-1);
            }
        }
    }
}
