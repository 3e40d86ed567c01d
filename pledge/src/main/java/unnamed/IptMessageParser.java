package unnamed;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads an IPT provisioning reply, <PledgeIptMessage><Message>...</Message>
 * <Challenge>...</Challenge></PledgeIptMessage>, into a map from element name to text.
 */
public final class IptMessageParser {

    public final HashMap<String, String> parse(byte[] response) throws Exception {
        HashMap<String, String> values = new HashMap<String, String>();
        Element root = ProfileParser.readRoot(response);
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                values.put(node.getNodeName(), node.getTextContent());
            }
        }
        return values;
    }
}
