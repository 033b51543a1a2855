// Stand-in for the Zendesk SDK's zendesk.configurations.Configuration (the Zendesk SDKs can't be had
// here): the common type of the settings objects handed to a Zendesk screen's show(...).
package zendesk.configurations;

public interface Configuration {
}
