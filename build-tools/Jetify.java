// Build helper (not app code): rewrites the old com.android.support references of the libraries in
// target/support to androidx with Google's Jetifier, writing them to target/jetified.
// Run by exec-maven-plugin with jetifier-processor on the class path.
import com.android.tools.build.jetifier.core.config.Config;
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TimestampsPolicy;

import java.io.File;
import java.util.Set;

public class Jetify {
    public static void main(String[] args) {
        File in = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        Config config = ConfigParser.INSTANCE.loadDefaultConfig();
        Processor processor = Processor.Companion.createProcessor4(config, false, false, false, false, true, null,
                TimestampsPolicy.Companion.getKEEP_PREVIOUS());
        File[] files = in.listFiles();
        if (files == null) return;
        for (File f : files) {
            File target = new File(out, f.getName());
            if (target.exists() && target.lastModified() >= f.lastModified()) continue;
            processor.transform2(Set.of(new FileMapping(f, target)), true, false);
            System.out.println("jetified " + f.getName());
        }
    }
}
