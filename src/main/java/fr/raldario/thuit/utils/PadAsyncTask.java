/*
 * Base for background tasks built on Asynchronous that adds reachability broadcasts and an
 * interactive re-login path. A successful run broadcasts online=true and a ResourceAccessException
 * broadcasts online=false, each before the superclass hook runs. On a login failure it shows a
 * password dialog. Confirming that dialog runs a nested AsyncTask that stores the new password on
 * the environment's user, reconnects through the REST user DAO and saves the returned user
 * locally. It then reports the outcome by toast, by the hour-exception hook, or by reopening the
 * dialog. The stored Context and Environment are shared with that nested task.
 */
package fr.raldario.thuit.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import fr.raldario.core.beans.UserBeans;
import fr.raldario.core.dao.rest.UserDaoImpl;
import fr.raldario.core.dao.rest.utils.Asynchronous;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.dao.utils.HourException;
import fr.raldario.thuit.R;
import fr.raldario.thuit.environment.Environment;

import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;

public abstract class PadAsyncTask<Params, Progress, Result> extends Asynchronous<Params, Progress, Result> {
    private Environment mEnvironment;
    private Context mContext;
    /**
     * Used both as the broadcast action and as the extra key, so receivers filter on this action
     * and read a boolean under the same name.
     */
    public static final String OFFLINE_MODE = "offline";

    public PadAsyncTask(Context context, Environment environment) {
        super(context);
        mContext = context;
        mEnvironment = environment;
    }

    public Context getContext() {
        return mContext;
    }

    public Environment getEnvironment() {
        return mEnvironment;
    }


    @Override
    protected void onSuccessExecute(Result result) {
        sendOnlineBroadcast(true);
        super.onSuccessExecute(result);
    }

    @Override
    protected void onLoginFailExecute(LoginException e) {
      final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View layoutReconnect = inflater.inflate(R.layout.dialog_login, null, false);
      // Final so the click listener can read the field; its text is taken when the background work
      // starts, not when the dialog is built.
      final EditText password = (EditText) layoutReconnect.findViewById(R.id.dialog_login_password);
      AlertDialog dialog = new AlertDialog.Builder(mContext)
              .setTitle(mContext.getString(R.string._title_reconnect))
              .setMessage(mContext.getString(R.string._label_reconnect))
              .setView(layoutReconnect)
              .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                      // A new task runs for each confirmation, which keeps the network and
                      // database calls off the UI thread.
                      new AsyncTask<Void, Void, Reconnect>() {
                          // Carries an HourException from the background thread to onPostExecute,
                          // where it takes precedence over any result.
                          private HourException mHour;

                          @Override
                          protected Reconnect doInBackground(Void... params) {
                              String newPassword = password.getText().toString();
                              // The password is set on the shared environment user before connect
                              // so the attempt uses it; it stays set even if the attempt fails.
                              mEnvironment.getUser().setPassword(newPassword);
                              try {
                                  UserDaoImpl userDaoRest = new UserDaoImpl(mContext);
                                  UserBeans userBeans = userDaoRest.connect(mEnvironment);
                                  // Only a non-null user counts as success: the typed password is
                                  // copied onto it, it is saved locally by server key, and SUCCESS
                                  // is returned; a null user yields the generic error toast.
                                  if(userBeans != null){
                                      userBeans.setPassword(newPassword);
                                      fr.raldario.core.dao.sql.UserDaoImpl userDaoSql = new fr.raldario.core.dao.sql.UserDaoImpl(mContext);
                                      userDaoSql.saveByServerPK(mEnvironment, userBeans);
                                      return new Reconnect();
                                  }
                                  return null;
                              } catch (LoginException e) {
                                  return new Reconnect(e);
                              } catch (DaoException e){
                                  return new Reconnect(e);
                              } catch (HttpStatusCodeException e) {
                                  return null;
                              } catch (HourException e) {
                                  mHour = e;
                                  return null;
                              }
                          }

                          @Override
                          protected void onPostExecute(Reconnect reconnect) {
                             if(mHour != null){
                                 onHourException(mHour);
                             } else if(reconnect == null){
                                 Toast.makeText(mContext, R.string._error, Toast.LENGTH_LONG).show();
                             } else if(reconnect.mState == ReconnectState.SUCCESS){
                                 Toast.makeText(mContext, R.string._label_reconnect_success, Toast.LENGTH_LONG).show();
                             } else if(reconnect.mState == ReconnectState.LOGIN_FAIL){
                                 // The cast holds because LOGIN_FAIL is only set by the
                                 // LoginException constructor; recursing reopens the dialog, so
                                 // the user can retry until another outcome occurs.
                                 onLoginFailExecute((LoginException) reconnect.mException);
                             } else if(reconnect.mState == ReconnectState.ERROR){
                                 Toast.makeText(mContext, R.string._error, Toast.LENGTH_LONG).show();
                             } else if(reconnect.mState == ReconnectState.RESOURCE_ACCESS_ERROR){
                                 Toast.makeText(mContext, R.string.sync_error_no_network, Toast.LENGTH_LONG).show();
                             }
                          }
                      }.execute();
                  }
              }).create();
        dialog.show();
    }

    @Override
    protected void onUpdateException(UpdateException e) {
        super.onUpdateException(e);
    }

    @Override
    protected void onResetException(ResetException e) {
        super.onResetException(e);
    }

    @Override
    protected void onResourceAccessException(ResourceAccessException e) {
        // The offline broadcast goes out before the superclass handles the error.
        sendOnlineBroadcast(false);
        super.onResourceAccessException(e);
    }

    private void sendOnlineBroadcast(boolean online){
        Intent onlineBroadcast = new Intent(OFFLINE_MODE);
        // Both puts use the same key, so the boolean put next replaces this -1 and receivers only
        // ever see true or false.
        onlineBroadcast.putExtra(OFFLINE_MODE, -1);
        onlineBroadcast.putExtra(OFFLINE_MODE, online);
        mContext.sendBroadcast(onlineBroadcast);
    }
}
