/*
 * Declares two fetches, by one SectionItem or by category and section id lists, each taking labels
 * and answering via a ZendeskCallback.
 */
package zendesk.support.guide;

import com.zendesk.service.ZendeskCallback;

import java.util.List;

import zendesk.support.SectionItem;

public interface HelpMvp$Model {

    void getArticlesForSection(SectionItem sectionItem, String[] labels, ZendeskCallback callback);

    void getArticles(List<Long> categoryIds, List<Long> sectionIds, String[] labels, ZendeskCallback callback);
}
