/*
 * Builds the local server's pages as HTML strings from Hibernate queries. Every page goes through
 * page, which adds the head, home link and escaped title; text values from the database pass
 * through esc, while row and input insert their arguments as given, so callers escape first. Query
 * pages read SimpleServer.session, except tceditor, which is handed its session. Form pages post
 * back to their own path or, for phrase search, to /tc2/Search.
 */
package tc2.standalone;

import java.util.List;

import org.apache.commons.collections.MultiMap;
import org.hibernate.Session;

import tc2.individual.Phrase;
import tc2.individual.Text;
import tc2.util.export.ExportHTML;

/**
 * The pages under tc2/jsp/ of the local server (SimpleServer.get and post): each method returns a
 * whole HTML page. Parameters come as a query string or a form body.
 */
public class Get {

    /**
     * HQL giving (id, name) pairs, the shape select expects: value first, label second.
     */
    static final String LANGUAGES = "select l.id, l.cannonName from Language l order by l.cannonName";

    /**
     * The title is escaped in both the title element and the heading; body is inserted as it is.
     */
    static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta http-equiv='Content-Type' content='text/html; charset=utf-8' />"
            + "<title>" + esc(title) + " - TypeCraft LOCAL</title></head>\n<body>\n"
            + "<p><a href='/tc2/jsp/template.jsp'>TypeCraft LOCAL</a></p>\n<h1>" + esc(title) + "</h1>\n"
            + body + "\n</body></html>\n";
    }

    /**
     * Null becomes the empty string, so a missing language or date leaves an empty cell rather
     * than "null".
     */
    static String esc(Object o) {
        return o == null ? "" : Post.escapeHtml(o.toString());
    }

    static String row(String label, String value) {
        return "<tr><td>" + label + "</td><td>" + value + "</td></tr>\n";
    }

    static String input(String name) {
        return "<input name='" + name + "' />";
    }

    /** A select box of the (value, label) rows of the query, led by an empty choice. */
    @SuppressWarnings("unchecked")
    static String select(String name, String hql) {
        StringBuilder sb = new StringBuilder("<select name='" + name + "'><option value=''></option>");
        // Each row must be an Object[] of at least two columns; r[0] becomes the submitted value
        // and r[1] the shown label. The leading empty option submits '', which performSearch
        // treats as no language condition.
        for (Object[] r : (List<Object[]>) SimpleServer.session.createQuery(hql).list()) {
            sb.append("<option value='" + esc(r[0]) + "'>" + esc(r[1]) + "</option>");
        }
        return sb + "</select>";
    }

    static String textTable(List<Text> texts) {
        StringBuilder sb = new StringBuilder("<p>" + texts.size() + " texts</p>\n<table>\n"
            + "<tr><th>language</th><th>title</th><th>title translation</th><th>last changed</th></tr>\n");
        for (Text t : texts) {
            // The title links to the editor page by text id; last changed shows the Date's
            // toString.
            sb.append("<tr><td>" + esc(t.getLanguage()) + "</td><td><a href='/tc2/jsp/tceditor.jsp?id=" + t.getId()
                + "'>" + esc(t.getTitle()) + "</a></td><td>" + esc(t.getTitleTranslation()) + "</td><td>"
                + esc(t.getLastUpdated()) + "</td></tr>\n");
        }
        return sb + "</table>";
    }

    public static String template(String params) {
        return page("Home", "<ul>\n"
            + "<li><a href='/tc2/jsp/my_texts.jsp'>my texts</a></li>\n"
            + "<li><a href='/tc2/jsp/search_texts.jsp'>text search</a></li>\n"
            + "<li><a href='/tc2/jsp/search_phrases.jsp'>phrase search</a></li>\n"
            + "<li><a href='/tc2/jsp/pos_tags.jsp'>POS tags</a></li>\n"
            + "<li><a href='/tc2/jsp/gloss_tags.jsp'>gloss tags</a></li>\n"
            + "<li><a href='/tc2/jsp/login.jsp'>remote login</a></li>\n"
            + "<li><a href='/tc2/jsp/config.jsp'>config</a></li>\n</ul>");
    }

    /**
     * The username field is prefilled from Remote.username; the password field is left empty.
     */
    public static String login(String params) {
        return page("Remote login", "<form method='post' action='/tc2/jsp/login.jsp'><table>\n"
            + row("username", "<input name='wpName' value='" + esc(Remote.username) + "' />")
            + row("password", "<input type='password' name='wpPassword' />")
            + "</table><input type='submit' value='log in' /></form>");
    }

    /**
     * Shows the current ExportHTML max width as the field's value.
     */
    public static String config(String params) {
        return page("Configuration", "<form method='post' action='/tc2/jsp/config.jsp'><table>\n"
            + row("htmlMaxWidth", "<input name='htmlMaxWidth' value='" + ExportHTML.getMaxWidth() + "' />")
            + "</table><input type='submit' value='save' /></form>");
    }

    public static String myTexts(String params) {
        // All four criteria are null, so every text is listed, newest first.
        return page("My texts", textTable(GuiSearchText.performSearch(SimpleServer.session, null, null, null, null)));
    }

    /** The form; with criteria in a query string or a POST body, also the texts found. */
    public static String searchTexts(String params) {
        String body = "<form method='post' action='/tc2/jsp/search_texts.jsp'><table>\n"
            + row("language", select("language", LANGUAGES)) + row("title", input("title"))
            + row("title translation", input("title_translation")) + row("plain text", input("plain_text"))
            + "</table><input type='submit' value='search' /></form>\n";
        // An empty params shows only the form; otherwise its values become the criteria.
        if (params.length() > 0) {
            MultiMap mm = Post.extractParameters(params);
            body += textTable(GuiSearchText.performSearch(SimpleServer.session, Post.getParameter("language", mm),
                Post.getParameter("title", mm), Post.getParameter("title_translation", mm),
                Post.getParameter("plain_text", mm)));
        }
        return page("Text search", body);
    }

    /** The form of Post.searchFactorized2, which answers at /tc2/Search. */
    public static String searchPhrases(String params) {
        String pos = "select t.id, t.tag from POS t order by t.tag";
        String gloss = "select t.id, t.tag from GlossTag t order by t.tag";
        // Closes the name attribute and tag of a select the caller opened, so "<select
        // name='gloss12op" + op gives a select named gloss12op with the choices and and or between
        // two gloss boxes.
        String op = "'><option>and</option><option>or</option></select> ";
        return page("Phrase search", "<form method='post' action='/tc2/Search'><table>\n"
            + row("language", select("language", LANGUAGES))
            + row("constr. description", input("constr_desc"))
            + row("phrase string", input("phrase_string"))
            + row("translation string", input("transl_string"))
            + row("exact word", input("exact_word"))
            + row("POS", select("pos1", pos) + " or " + select("pos2", pos) + " or " + select("pos3", pos))
            + row("exact morpheme", input("exact_morph"))
            + row("meaning", input("meaning"))
            + row("gloss", select("gloss1", gloss) + " <select name='gloss12op" + op
                + select("gloss2", gloss) + " <select name='gloss23op" + op + select("gloss3", gloss))
            + row("", "<input type='checkbox' name='ownonly' value='1' /> own texts only "
                + "<input type='checkbox' name='writeonly' value='1' /> writable texts only "
                + "<input type='checkbox' name='showann' value='1' /> show annotation")
            + "</table><input type='hidden' name='gtlevels' value='0' />"
            + "<input type='submit' value='search' /></form>");
    }

    /** Text id with its fields and its phrases; the phrase pid is marked. */
    public static String tceditor(String params, Session session) {
        MultiMap mm = Post.extractParameters(params);
        // A missing or non-numeric id makes parseLong throw; a numeric id with no text gives the
        // not-found page.
        Text t = (Text) session.get(Text.class, Long.parseLong(Post.getParameter("id", mm)));
        if (t == null) {
            return page("Text not found", "");
        }
        String pid = Post.getParameter("pid", mm);
        StringBuilder sb = new StringBuilder("<table>\n" + row("language", esc(t.getLanguage()))
            + row("title translation", esc(t.getTitleTranslation()))
            + row("contributor", t.getOwner() == null ? "" : esc(t.getOwner().getDisplayName()))
            + row("last changed", esc(t.getLastUpdated())) + "</table>\n<pre>" + esc(t.getPlainText()) + "</pre>\n");
        ExportHTML exp = new ExportHTML();
        for (Phrase p : t.getPhrases()) {
            // Compares the id as text with pid, so pid=42 highlights the div of phrase 42; each
            // div's id p<id> also serves as an anchor for that phrase.
            sb.append("<div id='p" + p.getId() + "'" + ((p.getId() + "").equals(pid) ? " style='background-color:#ffff90'" : "")
                + ">" + exp.exportPhrase(p) + "</div>\n");
        }
        return page(t.getTitle(), sb.toString());
    }

    /** "POSTags" or "GlossTags": the tags with their descriptions. */
    @SuppressWarnings("unchecked")
    public static String tagList(String which) {
        // Any value other than POSTags lists gloss tags; the entity name in the query is one of
        // two constants, so nothing from which reaches the HQL.
        boolean pos = which.equals("POSTags");
        StringBuilder sb = new StringBuilder("<table>\n<tr><th>tag</th><th>description</th></tr>\n");
        for (Object[] r : (List<Object[]>) SimpleServer.session.createQuery("select t.tag, t.description from "
                + (pos ? "POS" : "GlossTag") + " t order by t.tag").list()) {
            sb.append(row(esc(r[0]), esc(r[1])));
        }
        return page(pos ? "POS tags" : "Gloss tags", sb + "</table>");
    }
}
