package org.openjfx.programmerfx.util;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

public final class HtmlToTextUtils {
    /**
     * htmlText must not be null, because replaceAll runs before trimToEmpty. The extra <br> only
     * hits tags with attributes or exactly "<p><i>".
     */
    public static String htmlToTextWhilePreservingNewlines(String htmlText) {
       // keep newline before h1
        htmlText = htmlText.replaceAll("<h1 ", "<br><h1 ");
       // keep newline before p
        htmlText = htmlText.replaceAll("<p ", "<br><p ");
        // keep newline before p
        htmlText = htmlText.replaceAll("<p><i>", "<br><p><i>");

        Document document = Jsoup.parse(StringUtils.trimToEmpty(htmlText));
        String plainText = buildTextFromNodeWhilePreservingNewlines(document.body()).toString().trim();

        // replace multiple spaces by one.
        plainText = plainText.replaceAll(" +", " ");

        // remove space at the begin and end of line.
        plainText = plainText.lines()
                .map(String::trim)
                .collect(Collectors.joining("\n"));

        // replace multiple new lines by two.
        plainText = plainText.replaceAll("\n{2,}", "\n\n");

        return plainText;
    }

    private static StringBuilder buildTextFromNodeWhilePreservingNewlines(Node node) {
        StringBuilder stringBuilder = new StringBuilder();

        // Text comes before the children, and the element's newline is added after them, so the
        // break follows the element's content.
        if (node instanceof TextNode textNode) {
            stringBuilder.append(textNode.text());
        }

        for (Node childNode : node.childNodes()) {
            stringBuilder.append(buildTextFromNodeWhilePreservingNewlines(childNode));
        }

        if (node instanceof Element) {
            String tagName = ((Element) node).tagName();

            // preserve new line for these elements.
            if (List.of("p", "br", "li", "h1","h2","h3","h4","h5","h6").contains(tagName)) {
                stringBuilder.append("\n");
            }
        }

        return stringBuilder;
    }
}
