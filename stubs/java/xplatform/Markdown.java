/*
 * Part of the stand-in for the native core library "xplatform" (see XplatformCore): markdown to the
 * chunks of MarkdownToJsonResponse {chunks: [MdEvent {text, formatting: [MdFormatting]}]}, and markdown
 * to HTML for parseMarkdown. Parsing by commonmark; "~~text~~" (not in CommonMark's core) is split out
 * of text runs here.
 */
package xplatform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.commonmark.node.BlockQuote;
import org.commonmark.node.BulletList;
import org.commonmark.node.Code;
import org.commonmark.node.Emphasis;
import org.commonmark.node.FencedCodeBlock;
import org.commonmark.node.HardLineBreak;
import org.commonmark.node.Heading;
import org.commonmark.node.HtmlBlock;
import org.commonmark.node.HtmlInline;
import org.commonmark.node.Image;
import org.commonmark.node.IndentedCodeBlock;
import org.commonmark.node.Link;
import org.commonmark.node.ListItem;
import org.commonmark.node.Node;
import org.commonmark.node.OrderedList;
import org.commonmark.node.Paragraph;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.StrongEmphasis;
import org.commonmark.node.Text;
import org.commonmark.node.ThematicBreak;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Markdown {

    private static final Parser PARSER = Parser.builder().build();

    private Markdown() {
    }

    static String toHtml(String markdown) {
        return markdown == null ? null : HtmlRenderer.builder().build().render(PARSER.parse(markdown));
    }

    static JsonNode toChunks(JsonNode request) throws Exception {
        String markdown = XplatformCore.text(request, "markdown");
        Chunks chunks = new Chunks();
        boolean first = true;
        for (Node block = PARSER.parse(markdown).getFirstChild(); block != null; block = block.getNext()) {
            if (!first) {
                chunks.add("\n", new ArrayList<ObjectNode>());
            }
            first = false;
            chunks.block(block, new ArrayList<ObjectNode>(), 0, 0);
        }
        ObjectNode response = XplatformCore.MAPPER.createObjectNode();
        response.set("chunks", chunks.mArray);
        return response;
    }

    private static ObjectNode format(String type, ObjectNode content) {
        ObjectNode f = XplatformCore.MAPPER.createObjectNode();
        f.put("type", type);
        f.set("content", content != null ? content : XplatformCore.MAPPER.createObjectNode());
        return f;
    }

    private static ObjectNode indent(int level) {
        ObjectNode indent = XplatformCore.MAPPER.createObjectNode();
        indent.put("headIndentTabstops", level);
        indent.put("firstLineIndentTabstops", level);
        return indent;
    }

    private static List<ObjectNode> with(List<ObjectNode> formats, ObjectNode format) {
        List<ObjectNode> list = new ArrayList<>(formats);
        list.add(format);
        return list;
    }

    private static class Chunks {
        final ArrayNode mArray = XplatformCore.MAPPER.createArrayNode();

        void add(String text, List<ObjectNode> formats) {
            if (text.isEmpty()) {
                return;
            }
            ObjectNode chunk = mArray.addObject();
            chunk.put("text", text);
            ArrayNode formatting = chunk.putArray("formatting");
            for (ObjectNode f : formats) {
                formatting.add(f.deepCopy());
            }
        }

        /** A block and its children, ending with a line break unless it is the last of its parent. */
        void block(Node block, List<ObjectNode> formats, int quoteLevel, int listLevel) {
            if (block instanceof Heading) {
                ObjectNode heading = XplatformCore.MAPPER.createObjectNode();
                heading.put("level", ((Heading) block).getLevel());
                inlines(block, with(formats, format("Heading", heading)));
            } else if (block instanceof Paragraph) {
                inlines(block, formats);
            } else if (block instanceof FencedCodeBlock || block instanceof IndentedCodeBlock) {
                String literal;
                String language = "";
                if (block instanceof FencedCodeBlock) {
                    literal = ((FencedCodeBlock) block).getLiteral();
                    String info = ((FencedCodeBlock) block).getInfo();
                    language = info != null ? info.trim() : "";
                } else {
                    literal = ((IndentedCodeBlock) block).getLiteral();
                }
                if (literal.endsWith("\n")) {
                    literal = literal.substring(0, literal.length() - 1);
                }
                ObjectNode code = XplatformCore.MAPPER.createObjectNode();
                code.put("language", language);
                add(literal, with(formats, format("CodeBlock", code)));
            } else if (block instanceof ThematicBreak) {
                add(" ", with(formats, format("Rule", null)));
            } else if (block instanceof HtmlBlock) {
                add(((HtmlBlock) block).getLiteral().trim(), formats);
            } else if (block instanceof BlockQuote) {
                ObjectNode quote = XplatformCore.MAPPER.createObjectNode();
                quote.put("level", quoteLevel + 1);
                quote.set("indent", indent(quoteLevel + 1));
                children(block, with(formats, format("BlockQuote", quote)), quoteLevel + 1, listLevel);
            } else if (block instanceof BulletList || block instanceof OrderedList) {
                ObjectNode list = XplatformCore.MAPPER.createObjectNode();
                list.put("level", listLevel + 1);
                list.set("indent", indent(listLevel + 1));
                List<ObjectNode> listFormats = with(formats, format("List", list));
                Integer number = block instanceof OrderedList ? ((OrderedList) block).getMarkerStartNumber() : null;
                int n = number != null ? number : 1;
                for (Node item = block.getFirstChild(); item != null; item = item.getNext()) {
                    add(block instanceof OrderedList ? (n++) + ". " : "\u2022 ", listFormats);
                    children(item, listFormats, quoteLevel, listLevel + 1);
                    if (item.getNext() != null) {
                        add("\n", listFormats);
                    }
                }
            } else if (block instanceof ListItem) {
                children(block, formats, quoteLevel, listLevel);
            } else {
                inlines(block, formats);
            }
        }

        void children(Node parent, List<ObjectNode> formats, int quoteLevel, int listLevel) {
            for (Node child = parent.getFirstChild(); child != null; child = child.getNext()) {
                block(child, formats, quoteLevel, listLevel);
                if (child.getNext() != null) {
                    add("\n", formats);
                }
            }
        }

        void inlines(Node parent, List<ObjectNode> formats) {
            for (Node node = parent.getFirstChild(); node != null; node = node.getNext()) {
                if (node instanceof Text) {
                    text(((Text) node).getLiteral(), formats);
                } else if (node instanceof Code) {
                    add(((Code) node).getLiteral(), with(formats, format("InlineCode", null)));
                } else if (node instanceof Emphasis) {
                    inlines(node, with(formats, format("Emphasis", null)));
                } else if (node instanceof StrongEmphasis) {
                    inlines(node, with(formats, format("Strong", null)));
                } else if (node instanceof Link || node instanceof Image) {
                    String url = node instanceof Link ? ((Link) node).getDestination() : ((Image) node).getDestination();
                    ObjectNode link = XplatformCore.MAPPER.createObjectNode();
                    link.put("url", url);
                    link.put("linkType", url.toLowerCase(Locale.US).startsWith("mailto:") ? "email" : "web");
                    inlines(node, with(formats, format("Link", link)));
                } else if (node instanceof SoftLineBreak || node instanceof HardLineBreak) {
                    add("\n", formats);
                } else if (node instanceof HtmlInline) {
                    add(((HtmlInline) node).getLiteral(), formats);
                } else {
                    inlines(node, formats);
                }
            }
        }

        /** Plain text, with "~~struck~~" runs given Strikethrough. */
        void text(String literal, List<ObjectNode> formats) {
            int from = 0;
            while (true) {
                int open = literal.indexOf("~~", from);
                int close = open >= 0 ? literal.indexOf("~~", open + 2) : -1;
                if (open < 0 || close < 0 || close == open + 2) {
                    add(literal.substring(from), formats);
                    return;
                }
                add(literal.substring(from, open), formats);
                add(literal.substring(open + 2, close), with(formats, format("Strikethrough", null)));
                from = close + 2;
            }
        }
    }
}
