/*
 * Checks HadoopLoader's private ifDoKerberos against a local MiniKdc. It logs in only when the
 * keytab file exists and holds the configured, non-empty principal.
 */
package com.talletia.hadooploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;

import org.apache.hadoop.minikdc.MiniKdc;
import org.apache.hadoop.security.UserGroupInformation;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KerberosLoginTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the SASL and Kerberos keys, with the keytab in the temporary root, and calls
     * ifDoKerberos through reflection on a new HadoopLoader.
     */
    private boolean ifDoKerberos(String principal, String keytabName) throws Exception {
        TestSupport.readConfig(tmp.getRoot(), "hadooploader.sasl=true", "hadooploader.kerberos.principal=" + principal,
                "hadooploader.keytab.parth=" + tmp.getRoot(), "hadooploader.keytab.name=" + keytabName);
        Method method = HadoopLoader.class.getDeclaredMethod("ifDoKerberos");
        method.setAccessible(true);
        return (Boolean) method.invoke(new HadoopLoader());
    }

    @Test
    public void logsInFromKeytabOnlyWithKeytabAndKnownPrincipal() throws Exception {
        MiniKdc kdc = new MiniKdc(MiniKdc.createConf(), tmp.newFolder("kdc"));
        kdc.start();
        try {
            kdc.createPrincipal(new File(tmp.getRoot(), "loader.keytab"), "loader/localhost");
            String principal = "loader/localhost@" + kdc.getRealm();

            // A missing keytab, an empty principal, and a principal the keytab lacks each give
            // false.
            assertFalse(ifDoKerberos(principal, "missing.keytab"));
            assertFalse(ifDoKerberos("", "loader.keytab"));
            assertFalse(ifDoKerberos("nobody/localhost@" + kdc.getRealm(), "loader.keytab"));

            // Success leaves the process logged in from the keytab as that principal.
            assertTrue(ifDoKerberos(principal, "loader.keytab"));
            assertTrue(UserGroupInformation.isLoginKeytabBased());
            assertEquals(principal, UserGroupInformation.getLoginUser().getUserName());
        } finally {
            // Stopped in finally so that a failed assertion does not leave the KDC running.
            kdc.stop();
        }
    }
}
