/*
 * Handles uncaught exceptions by logging the full stack trace through Eventlog and saving the
 * event and usage logs. It then pauses, launches the Main activity from the stored context and
 * ends the process with System.exit(0).
 */
package ee.melvenia.travelmm.yld;

import android.content.Context;
import android.content.Intent;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.Usage;
import ee.melvenia.travelmm.ui.Main;

import java.io.PrintWriter;
import java.io.StringWriter;

public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Context myContext;
    public MyExceptionHandler(Context context) {
        myContext = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        final StringWriter stackTrace = new StringWriter();
        exception.printStackTrace(new PrintWriter(stackTrace));
        Eventlog.Logerror(0,"MyExceptionHandler", null, stackTrace.toString());
        Eventlog.saveEvents();
        Usage.saveUsage();
        try {
            // Blocks the failing thread for 15 seconds before the restart; an interrupt only
            // prints its trace, and the restart still proceeds.
            Thread.sleep(15000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(myContext, Main.class);
        Eventlog.Logerror(null,"Main","myexception handler");
        myContext.startActivity(intent);

        System.exit(0);
    }
}
