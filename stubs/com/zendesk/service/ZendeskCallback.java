// Stand-in for the Zendesk SDK's com.zendesk.service.ZendeskCallback (the Zendesk SDKs can't be had
// here): the callback type the help-centre model interfaces take; nothing calls its members.
package com.zendesk.service;

public abstract class ZendeskCallback<T> {
}
