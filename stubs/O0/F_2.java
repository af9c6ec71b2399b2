// Stand-in (stubs/) for the Facebook login result, which is not rebuilt here.
package O0;

import java.util.Date;

/**
 * Stand-in for Facebook's login result: the access token that the login returned.
 */
public class F_2 {
    public static final String ACCESS_TOKEN = "access_token";
    public static final String EXPIRES = "expires";
    private final Token token;

    public F_2(Token token) {
        this.token = token;
    }

    public Token a() {
        return token;
    }

    public static final class Token {
        private final String value;
        private final Date expires;

        public Token(String value, Date expires) {
            this.value = value;
            this.expires = expires;
        }

        public Date g() {
            return expires;
        }

        public String m() {
            return value;
        }
    }
}
