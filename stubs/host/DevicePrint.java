// Stand-in for the device's print service, which Robolectric lacks: a shadow of PrintManager that
// takes each print request and keeps it as a job.
package host;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class DevicePrint {
    public record Job(String name, PrintDocumentAdapter adapter) {
    }

    public final List<Job> jobs = new ArrayList<>();

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        jobs.add(new Job(name, adapter));
        // Returns null here, unlike Android's PrintManager, which returns the PrintJob it creates.
        return null;
    }
}
