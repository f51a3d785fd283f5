// Stand-in for the sign-in SDK: holds the one shared session.
package com.ali.auth.third.login.session;

import com.ali.auth.third.core.model.Session;

public class SessionHolder {
    public static final SessionHolder instance = new SessionHolder();

    private volatile Session session;

    /** The signed-in person's session, or null when nobody is signed in. */
    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public void logout() {
        session = null;
    }
}
