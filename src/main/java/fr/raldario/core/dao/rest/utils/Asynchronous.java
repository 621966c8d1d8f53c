package fr.raldario.core.dao.rest.utils;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import fr.raldario.core.R;
import fr.raldario.core.dao.rest.utils.AsyncTaskResult.ERROR_TYPE;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.dao.utils.HourException;

import org.springframework.web.client.ResourceAccessException;

/**
 * Object which wrap your {@link android.os.AsyncTask}. You not need to check if an error appends, override the method
 * matching the kind of error.
 *
 * @param <Params>   The type of the parameters sent to the task upon execution.
 * @param <Progress> The type of the progress units published during the background computation.
 * @param <Result>   The type of the result of the background computation.
 */
public abstract class Asynchronous<Params, Progress, Result> extends AsyncTask<Params, Progress, AsyncTaskResult<Result>>
{

    private static final String TAG = "fr.raldario";
    private Context mContext;

    /**
     * Constructor which has to help the {@link fr.raldario.core.dao.rest.utils.Asynchronous} to have a context.
     *
     * @param context {@link android.content.Context} which have to be the context of the activity or the service
     */
    public Asynchronous(Context context)
    {
        mContext = context;
    }

    /**
     * This is final so subclasses put their work in doIt. Every exception becomes an
     * AsyncTaskResult, so the task never ends by throwing on the background thread.
     */
    @Override
    protected final AsyncTaskResult<Result> doInBackground(Params... params)
    {
        try
        {
            // The catches run in order, specific kinds before Exception. A new exception kind
            // needs its catch placed above the final one, or it falls into OTHER.
            return new AsyncTaskResult<Result>(doIt(params));
        } catch (LoginException error)
        {
            return new AsyncTaskResult<Result>(error, ERROR_TYPE.LOGIN);
        } catch (HourException error)
        {
            return new AsyncTaskResult<Result>(error, ERROR_TYPE.HOUR);
        } catch (UpdateException error)
        {
            return new AsyncTaskResult<Result>(error, ERROR_TYPE.UPDATE);
        } catch (ResetException error)
        {
            return new AsyncTaskResult<Result>(error, ERROR_TYPE.RESET);
        } catch (ResourceAccessException error)
        {
            // ResourceAccessException is unchecked, so it is caught here even though doIt does not
            // declare it.
            return new AsyncTaskResult<Result>(error, ERROR_TYPE.RESOURCE_ACCESS);
        } catch (Exception error)
        {
            // Any other exception, checked or runtime, becomes OTHER and reaches onFailExecute.
            return new AsyncTaskResult<Result>(error, ERROR_TYPE.OTHER);
        }
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<Result> result)
    {
        super.onPostExecute(result);
        if (!result.isFail())
        {
            onSuccessExecute(result.getResult());
        }
        else
        {
            // NO_ERROR never gets here because isFail excludes it. Every other value has a branch,
            // and a new enum value without one is silently dropped.
            if (result.getType() == ERROR_TYPE.OTHER)
            {
                onFailExecute(result.getError());
            }
            else if (result.getType() == ERROR_TYPE.LOGIN)
            {
                // These casts hold because doInBackground pairs each type only with its own
                // exception class. A mismatched pair would throw ClassCastException here.
                onLoginFailExecute((LoginException) result.getError());
            }
            else if (result.getType() == ERROR_TYPE.HOUR)
            {
                onHourException((HourException) result.getError());
            }
            else if (result.getType() == ERROR_TYPE.UPDATE)
            {
                onUpdateException((UpdateException) result.getError());
            }
            else if (result.getType() == ERROR_TYPE.RESET)
            {
                onResetException((ResetException) result.getError());
            }
            else if (result.getType() == ERROR_TYPE.RESOURCE_ACCESS)
            {
                onResourceAccessException((ResourceAccessException) result.getError());
            }
        }
    }

    /**
     * Execute your content into background
     *
     * @param param The parameters of the task
     * @return the response of your request
     * @throws DaoException
     * @throws LoginException
     * @throws UpdateException
     * @throws ResetException
     */
    protected abstract Result doIt(Params... param) throws DaoException, LoginException, UpdateException, ResetException;

    /**
     * The method executed when the Asynchronous class has succeed.
     *
     * @param result the result returned by {@link Asynchronous#doIt(Object[])}
     */
    protected void onSuccessExecute(Result result)
    {

    }

    /**
     * Executed when the task has failed with an error of no other handled kind.
     *
     * @param error do something with the exception
     */
    protected void onFailExecute(Exception error)
    {
        // By default failures are only logged. Overriding this also changes how resource access
        // errors are handled.
        Log.e(TAG, "onFailExecute", error);
    }

    /**
     * The method executed when the user has to be logged again.
     *
     * @param error The exception which has been throw
     */
    protected void onLoginFailExecute(LoginException error)
    {

    }

    /**
     * Shows the message of the exception to the user.
     *
     * @param error The exception which has been throw
     */
    protected void onHourException(HourException error)
    {
        // This runs from onPostExecute on the main thread, so showing a Toast is allowed.
        Toast.makeText(mContext, error.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * redirect the customer on the google play.
     *
     * @param error The exception which has been throw
     */
    protected void onUpdateException(UpdateException error)
    {
        // The dialog needs mContext to be able to host a window, such as an activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        final String appPackageName = mContext.getPackageName();

        builder.setMessage(R.string.asynchronous_label_update).setPositiveButton(R.string.asynchronous_button_update,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        try
                        {
                            // The market scheme opens the store app. If no app handles it, the web
                            // page for the same package is opened instead.
                            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                                    + appPackageName)));
                        } catch (ActivityNotFoundException anfe)
                        {
                            mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                }).show();
    }

    /**
     * Notify when there is a reset.
     *
     * @param error The exception which has been throw
     */
    protected void onResetException(ResetException error)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // The dialog has only a message and no buttons.
        builder.setMessage(R.string.asynchronous_label_reset).show();
    }

    /**
     * If the server could not be reached.
     *
     * @param e The exception which has been throw
     */
    protected void onResourceAccessException(ResourceAccessException e)
    {
        // By default a server that cannot be reached is treated as a generic failure.
        onFailExecute(e);
    }
}
