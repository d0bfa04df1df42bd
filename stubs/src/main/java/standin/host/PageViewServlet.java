// Stand-in for Confluence's page view, /pages/viewpage.action?pageId=N: the page's stored body
// with its macros run, then the page's attachments and comments.
package standin.host;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.ConfluenceUser;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.host.content.ContentServices;
import standin.host.struts.WebItems;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import static com.atlassian.confluence.util.HtmlUtil.htmlEncode;

class PageViewServlet extends HttpServlet {

  static final String PATH = "/pages/viewpage.action";
  private static final Pattern USER_LINK =
      Pattern.compile("<ac:link>\\s*<ri:user ri:userkey=\"([^\"]*)\"\\s*/>\\s*</ac:link>");

  private final ContentServices content;
  private final Macros macros;
  private final WebResources webResources;
  private final WebItems webItems;

  PageViewServlet(ContentServices content, Macros macros, WebResources webResources, WebItems webItems) {
    this.content = content;
    this.macros = macros;
    this.webResources = webResources;
    this.webItems = webItems;
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    Page page = null;
    try {
      page = content.getPage(Long.parseLong(req.getParameter("pageId")));
    } catch (NumberFormatException e) {
      // no page
    }
    if (page == null) {
      resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No such page");
      return;
    }
    String body = macros.render(page.getBodyAsString(), page);
    String context = req.getContextPath();

    StringBuilder html = new StringBuilder();
    html.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
        .append(htmlEncode(page.getTitle())).append("</title>\n")
        .append(webResources.tags(context))
        .append("</head><body>\n<h1 id=\"title-text\">").append(htmlEncode(page.getTitle())).append("</h1>\n")
        .append("<div id=\"main-content\" class=\"wiki-content\">\n").append(body).append("\n</div>\n");

    html.append("<h2>Attachments</h2>\n<table id=\"attachments\">\n<tr><th>Name</th><th>Size</th></tr>\n");
    for (Attachment attachment : page.getAttachments()) {
      String link = context + content.getDownloadPath(attachment);
      html.append("<tr><td><a href=\"").append(htmlEncode(link)).append("\">")
          .append(htmlEncode(attachment.getFileName())).append("</a></td><td>")
          .append(attachment.getFileSize()).append("</td></tr>\n");
    }
    html.append("</table>\n<h2>Comments</h2>\n<ul id=\"comments\">\n");
    for (Comment comment : content.comments(page)) {
      html.append("<li><b>").append(htmlEncode(comment.getCreator() == null ? "Anonymous" : comment.getCreator().getName()))
          .append("</b>: ").append(userLinks(comment.getBodyAsString())).append("</li>\n");
    }
    html.append("</ul>\n")
        .append(webItems.spaceToolsHtml(context, AuthenticatedUserThreadLocal.get(), page.getSpace()))
        .append("</body></html>\n");

    resp.setContentType("text/html;charset=utf-8");
    resp.getWriter().write(html.toString());
  }

  /** Storage-format user mentions, {@code <ac:link><ri:user ri:userkey="..."/></ac:link>}, shown as the user's name. */
  private String userLinks(String body) {
    return USER_LINK.matcher(body).replaceAll(match -> {
      ConfluenceUser user = content.getUserByKey(match.group(1));
      return Matcher.quoteReplacement(htmlEncode(user == null ? match.group(1) : user.getName()));
    });
  }
}
