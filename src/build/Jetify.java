/*
 * Runs jetifier as a command-line build step over pairs of archive paths. It reads jetifier's
 * bundled default config as text, splices one extra rename rule into the head of its rules array,
 * parses the edited text and hands every input/output pair to a single processor in one transform
 * call.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * Rewrites the old android.support libraries given as arguments (in.aar out.aar ...) to androidx. One rule is
 * added to jetifier's defaults: multiselect's RebindReportingHolder must stay in RecyclerView's package, where
 * it overrides ViewHolder's package-private flag setters.
 */
public class Jetify {
    public static void main(String[] args) throws Exception {
        // replaceFirst edits only the first match of the rules opening; {0} in the target receives
        // the text captured by (.*), so suffixed names such as inner classes keep their suffix.
        String config = new String(ConfigParser.class.getResourceAsStream("/default.generated.config").readAllBytes(),
                StandardCharsets.UTF_8).replaceFirst("\"rules\": \\[", "\"rules\": [ {\"from\": "
                + "\"android/support/v7/widget/RebindReportingHolder(.*)\", "
                + "\"to\": \"androidx/recyclerview/widget/RebindReportingHolder{0}\"},");
        Set<FileMapping> files = new HashSet<>();
        // Arguments must come in pairs; an odd count makes args[i + 1] throw
        // ArrayIndexOutOfBoundsException before anything is transformed.
        for (int i = 0; i < args.length; i += 2) files.add(new FileMapping(new File(args[i]), new File(args[i + 1])));
        Processor.Companion.createProcessor3(ConfigParser.INSTANCE.parseFromString(config), false, false, true, false, false, null)
                .transform2(files, true, false);
    }
}
