package it.mp.calendar.sync.util;

import java.io.IOException;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.params.HttpParams;

/**
 * NTLM for the Exchange requests: httpclient's NTLMScheme, with the messages made by jcifs.
 */
public class NTLMSchemeFactory implements AuthSchemeFactory {

    public AuthScheme newInstance(final HttpParams params) {
        return new NTLMScheme(new JCIFSEngine());
    }

    private static class JCIFSEngine implements NTLMEngine {

        public String generateType1Msg(String domain, String workstation) throws NTLMEngineException {
            Type1Message type1 = new Type1Message(Type1Message.getDefaultFlags(), domain, workstation);
            return Base64.encode(type1.toByteArray());
        }

        public String generateType3Msg(String username, String password, String domain, String workstation,
                                       String challenge) throws NTLMEngineException {
            try {
                Type2Message type2 = new Type2Message(Base64.decode(challenge));
                Type3Message type3 = new Type3Message(type2, password, domain, username, workstation,
                        Type3Message.getDefaultFlags(type2));
                return Base64.encode(type3.toByteArray());
            } catch (IOException e) {
                throw new NTLMEngineException("Invalid NTLM challenge", e);
            }
        }
    }
}
