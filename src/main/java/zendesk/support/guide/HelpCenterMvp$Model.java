/*
 * Declares a settings lookup and a filtered search, each reporting its result through a
 * ZendeskCallback.
 */
package zendesk.support.guide;

import com.zendesk.service.ZendeskCallback;

import java.util.List;

public interface HelpCenterMvp$Model {

    void getSettings(ZendeskCallback callback);

    void search(List<Long> categoryIds, List<Long> sectionIds, final String query, String[] labels, ZendeskCallback callback);
}
