/*
 * Result passed from the reconnect background task to onPostExecute, pairing a ReconnectState with
 * its exception. Overloads pick the state by the argument's static type; only a plain Exception
 * reaches RESOURCE_ACCESS_ERROR.
 */
package fr.raldario.thuit.utils;

import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.utils.DaoException;

class Reconnect {

    ReconnectState mState;
    Exception mException;

    public Reconnect(){
        mState = ReconnectState.SUCCESS;
    }

    public Reconnect(LoginException e){
        mState = ReconnectState.LOGIN_FAIL;
        mException = e;
    }

    public Reconnect(DaoException e) {
        mState = ReconnectState.ERROR;
        mException = e;
    }

    public Reconnect(Exception e){
        mState = ReconnectState.RESOURCE_ACCESS_ERROR;
        mException = e;
    }
}
