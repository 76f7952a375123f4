/*
 * Checks that Article.addAttachment links both sides and that Article.toString prints the
 * article's fields followed by one line per attachment.
 */
package kame.hibernate.chap02.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Tests Article with its Attachments.
 */
public class ArticleTest {

    @Test
    public void addAttachmentLinksBothSidesAndPrintsEach() {
        Article article = new Article();
        article.setId(7L);
        article.setTitle("title");
        article.setContent("content");
        Attachment first = new Attachment();
        first.setId(1L);
        Attachment second = new Attachment();
        second.setId(2L);

        article.addAttachment(first);
        article.addAttachment(second);

        assertEquals(2, article.getAttachments().size());
        assertTrue(article.getAttachments().contains(first));
        assertTrue(article.getAttachments().contains(second));
        // addAttachment must also point the attachment back at the same article instance, not only
        // add it to the collection.
        assertSame(article, first.getArticle());
        assertSame(article, second.getArticle());
        String text = article.toString();
        assertTrue(text.contains("id=7,"));
        assertTrue(text.contains("title=title,"));
        assertTrue(text.contains("content=content"));
        // Each attachment appears as its own toString, indented by a tab and a plus sign; contains
        // leaves their order unchecked.
        assertTrue(text.contains("\t+Attachment[id=1]\n"));
        assertTrue(text.contains("\t+Attachment[id=2]\n"));
    }
}
