/*
 * Builds the hostname verifier used by download connections. A host passes only when it matches
 * one of two fixed name patterns, its leaf certificate has the expected subject and issuer, and
 * the platform's default verifier also accepts it. Each check returns false, rather than throwing,
 * when the name does not match or the certificate data cannot be read.
 */
package app.download;

import com.sybedor.miravik.utils.LvmLogger;

import java.security.Principal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.security.cert.X509Certificate;

/*
    A set of helper methods to map supported certificates against api and web endpoints.
 */
public abstract class HostnameVerifiers {
    static boolean matchesApiHost(String hostname, SSLSession session){
        return checkApiCertificate(hostname,session);
    }

    static boolean matchesWebHost(String hostname, SSLSession session){
        return checkWebCertificate(hostname,session);
    }

    public static HostnameVerifier createHostnameVerifier(){
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                // the certificate must also be valid for the requested host
                boolean isValid = (matchesWebHost(hostname,session) || matchesApiHost(hostname,session))
                        && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                if(!isValid){
                    // The rejection is only logged here; returning false makes the connection fail
                    // on the caller's side.
                    LvmLogger.logError("Invalid Host found - possible MITM");
                }
                return isValid;
            }
        };
    }

    private static boolean checkApiCertificate(String hostname,SSLSession session){
        boolean matches = false;

        // find with a leading anchor makes this a prefix match: the hostname only needs to start
        // with the API name, and the unescaped dots match any character.
        String pattern = "^(test){0,1}api.scanapp.example";
        Pattern hostRegex = Pattern.compile(pattern);

        if(hostRegex.matcher(hostname).find()){
            try {
                // Only the first certificate, the peer's own, is inspected. The call uses the
                // legacy javax.security.cert types and can throw, which leaves matches false.
                X509Certificate[] certs = session.getPeerCertificateChain();
                Principal issuer = certs[0].getIssuerDN();
                Principal subject = certs[0].getSubjectDN();
                pattern = "^CN=Let's Encrypt Authority X3,O=Let's Encrypt,C=US";
                Pattern certRegex = Pattern.compile(pattern);
                Matcher issuerMatch = certRegex.matcher(issuer.getName());
                pattern = "^CN=(test){0,1}api.scanapp.example";
                certRegex = Pattern.compile(pattern);
                Matcher subjectMatch = certRegex.matcher(subject.getName());
                // Both subject and issuer must match. An empty chain throws on the array access
                // and is caught as a mismatch.
                matches = subjectMatch.find() && issuerMatch.find();
            }catch(Exception e){
                LvmLogger.logError(e.getMessage());
            }
        }
        return matches;
    }
    private static boolean checkWebCertificate(String hostname,SSLSession session){
        boolean matches = false;

        String pattern = "^(www\\.){0,1}(.*\\.){0,1}(vendor|devicemaker|store|scanapp|updates|app-updates|shop|reports|vehicles|vehicle-info)(\\.example){1}";
        Pattern hostRegex = Pattern.compile(pattern);
        if(hostRegex.matcher(hostname).find()){
            try{
                X509Certificate[] certs = session.getPeerCertificateChain();
                Principal issuer = certs[0].getIssuerDN();
                Principal subject = certs[0].getSubjectDN();
                // Accepts either of two issuer name prefixes, matched against the DN string from
                // getName.
                pattern = "^(CN=COMODO|CN=Let\\'s Encrypt Authority){1}";
                Pattern certRegex = Pattern.compile(pattern);
                Matcher issuerMatch = certRegex.matcher(issuer.getName());
                pattern = "^(CN=){1}(www\\.){0,1}(.*\\.){0,1}(vendor|devicemaker|store|scanapp|updates|app-updates|shop|reports|vehicles|vehicle-info)(\\.example){1}";
                certRegex = Pattern.compile(pattern);
                Matcher subjectMatch = certRegex.matcher(subject.getName());

                matches = subjectMatch.find() && issuerMatch.find();

            }catch(Exception e){
                LvmLogger.logError(e.getMessage());
            }
        }
        return matches;
    }
}
