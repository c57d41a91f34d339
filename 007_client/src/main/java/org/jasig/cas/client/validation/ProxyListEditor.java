package org.jasig.cas.client.validation;

import java.beans.PropertyEditorSupport;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jasig.cas.client.util.CommonUtils;

/**
 * Converts a String from a displayable format (a line delimited list of proxies) to a ProxyList object.
 *
 * Each non-blank line of the input is trimmed and split on spaces into an
 * array of Strings representing one proxy chain.
 */
public final class ProxyListEditor extends PropertyEditorSupport {

    /**
     * The list of proxies, delimited by line separators.
     */
    @Override
    public void setAsText(final String text) throws IllegalArgumentException {
        final BufferedReader reader = new BufferedReader(new StringReader(text));
        final List<String[]> proxyChains = new ArrayList<String[]>();

        try {
            String line;

            while ((line = reader.readLine()) != null) {
                if (CommonUtils.isNotBlank(line)) {
                    // Splits on single spaces, so consecutive spaces inside a line give empty
                    // entries; "a  b" gives [a, "", b].
                    proxyChains.add(line.trim().split(" "));
                }
            }
        } catch (final IOException e)  {
            // swallow
        } finally {
            try {
                reader.close();
            } catch (final IOException e) {
                // ignore
            }
        }

        // After a read error the chains read so far are kept; blank input gives an empty list.
        setValue(new ProxyList(proxyChains));
    }
}
