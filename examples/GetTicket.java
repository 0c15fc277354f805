/*
 * Gets a ticket-granting ticket from the KDC that the krb5.conf names, and prints it.
 *
 *   java -Djava.security.krb5.conf=krb5.conf -cp target/classes examples/GetTicket.java alice@EXAMPLE.COM
 *
 * The password is read from the console, or from the standard input where there is none.
 */
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.KrbAsReqBuilder;
import com.ibm.security.krb5.PrincipalName;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class GetTicket {

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: GetTicket principal@REALM");
            System.exit(2);
        }
        PrincipalName client = new PrincipalName(args[0]);
        char[] password = System.console() != null
            ? System.console().readPassword("Password for %s: ", args[0])
            : new BufferedReader(new InputStreamReader(System.in)).readLine().toCharArray();

        KrbAsReqBuilder builder = new KrbAsReqBuilder(client, password);
        String realm = client.getRealmAsString();
        builder.setTarget(new PrincipalName("krbtgt/" + realm + "@" + realm, 2));
        Credentials tgt = builder.action().getCreds();

        System.out.println("client:   " + tgt.getClient());
        System.out.println("server:   " + tgt.getServer());
        System.out.println("end time: " + tgt.getEndTime());
        System.out.println("key type: " + tgt.getSessionKey().getEType());
    }
}
