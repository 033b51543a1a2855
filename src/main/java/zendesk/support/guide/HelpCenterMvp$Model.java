package zendesk.support.guide;

import callback.ResultCallback;

import java.util.List;

public interface HelpCenterMvp$Model {

    void getSettings(ResultCallback callback);

    /**
     * Search returns nothing, so any results must come back through the callback.
     */
    void search(List<Long> categoryIds, List<Long> sectionIds, final String query, String[] labels, ResultCallback callback);
}
