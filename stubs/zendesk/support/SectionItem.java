// Stand-in for Zendesk Support's zendesk.support.SectionItem (the Zendesk SDKs can't be had here): a
// Help Center section as listed in the help screens.
package zendesk.support;

public class SectionItem {
}
