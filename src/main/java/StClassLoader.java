/*
 * Looks up resources by asking the base class first and, when that finds nothing, falling back to
 * a same-named file under the working directory, logging each lookup and its outcome.
 */
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class StClassLoader extends ClassLoader {

    @Override
    protected URL findResource(String name) {
        JasperDirectExecutor.stLog(">>> findresource => " + name);
        URL ret=super.findResource(name);
        if (ret==null) {
            // fall back to a file relative to the working directory
            String dir=System.getProperty("user.dir");
            File f=new File(dir, name);
            // A missing file leaves ret null, so callers get no resource rather than an exception.
            if(f.exists()) {
                try {
                    ret = f.toURI().toURL();
                } catch (MalformedURLException e) {
                    // A failed URL conversion is only logged and also yields null.
                    JasperDirectExecutor.stLog(e.getMessage());
                }
            }
        }
        if (ret== null) JasperDirectExecutor.stLog("<<< findresource == null !!!");
        else JasperDirectExecutor.stLog("<<< findresource OK");
        return ret;
    }
}
