/*
 * Opens the help PDF for the configured language with the system's default program: the Chinese
 * manual for any language starting with "zh", and the English one otherwise.
 */
package com.jf.serialscreen.rcp.util;

import java.util.Map;

import org.eclipse.swt.program.Program;

public class HelpDocumentUtil {
    private static final String DEFAULT_DOCUMENT_NL = "en";
    private static final Map<String, String> document = Map.of("zh", "help/使用手册1.0.0.pdf",
            DEFAULT_DOCUMENT_NL, "help/Introductions1.0.0.pdf");

    public static void openHelpDocument() {
        String nl = ConfigINIUtil.getNL();
        for (Map.Entry<String, String> entry : document.entrySet()) {
            // No language can start with both keys, so the map's unspecified order does not
            // matter.
            if (nl.startsWith(entry.getKey())) {
                Program.launch(PluginFileUtil.toFullPath(entry.getValue()));
                return;
            }
        }
        Program.launch(PluginFileUtil.toFullPath(document.get(DEFAULT_DOCUMENT_NL)));
    }
}
