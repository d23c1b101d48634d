import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.File;
import java.util.Collections;

/** Build-time helper: rewrites a support-library AAR to AndroidX. Usage: java -cp jetifier Jetify.java in.aar out.aar */
@SuppressWarnings("deprecation")
public class Jetify {
    public static void main(String[] args) {
        Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, false, true, false, null)
                .transform2(Collections.singleton(new FileMapping(new File(args[0]), new File(args[1]))), false, false);
    }
}
