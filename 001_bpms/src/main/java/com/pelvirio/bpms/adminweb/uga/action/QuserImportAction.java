/*
 * Request-scoped Struts action for bulk import of users, either from CSV text or from a Google
 * Apps domain. parseCsv and retrieveGoogleEntries fill a UserEntryModel with the users to insert
 * or update and, for Google, the users to remove. ScopedModelDriven keeps the model in a scope, so
 * it outlives the request that filled it. A later call to update() sends both lists to
 * ugaQbpmContext.updateUsers and, only on success, clears the model.
 */
package com.pelvirio.bpms.adminweb.uga.action;

import com.opensymphony.xwork2.interceptor.ScopedModelDriven;
import com.pelvirio.bpms.core.license.UserNumberExceedingException;
import com.pelvirio.bpms.core.service.UserImportService;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.security.oauth.consumer.OAuthConsumerToken;
import org.springframework.stereotype.Component;

@Component("uga-quserImportAction")
@Scope("request")
public class QuserImportAction extends AbstractImportAction implements ScopedModelDriven<QuserImportAction.UserEntryModel> {

  private UserEntryModel model;

  public String update() {
    setDomain();
    try {
      this.ugaQbpmContext.updateUsers(getModel().getEntries(), getModel().getRemovedEntries());
    } catch (UserNumberExceedingException e) {
      // The message gets the number of users that can still be added. For example, a limit of 50
      // with 45 current users gives "5".
      addActionError(getText("message.uga.Quser.add.exceeded.number", new String[] { Integer.toString(e.getLimit()-e.getCurrent())}));
      return INPUT;
    } catch (Exception e) {
      // Any other failure returns to the form without a message and leaves the model as it was.
      return INPUT;
    }
    // Clears the scoped model only after the save succeeded, so a later request starts empty.
    getModel().clean();
    return SUCCESS;
  }

  @Override
  public void parseCsv() throws ParseException {
    getModel().setEntries(this.ugaQbpmContext.parseQuserList(getCsvText()));
    // CSV import never removes users, so the removed list is null rather than carried over from an
    // earlier Google retrieval.
    getModel().setRemovedEntries(null);
    if (getModel().getEntries().size() == 0) {
      addFieldError("csvText", getText("validation.quser.novalid"));
    }
  }

  @Override
  public void retrieveGoogleEntries(final OAuthConsumerToken token) throws Exception {
    List<UserImportService.UserEntry> newEntries;
    // The "googleClientLogin" type signs in with email and password. Every other type uses the
    // OAuth token and consumer secret.
    if (getType().equals("googleClientLogin")) {
      newEntries = this.ugaQbpmContext.retrieveAppsUsers(getEmail(), getPassword(), getDomain());
    } else {
      newEntries = this.ugaQbpmContext.retrieveAppsUsersByOAuth(getGoogleAppsDomain(), getOAuthConsumerSecret(), token.getValue(), token.getSecret());
    }
    // The removed list is computed from the new entries before they replace the model's entries.
    getModel().setRemovedEntries(this.ugaQbpmContext.diffUsers(newEntries));
    getModel().setEntries(newEntries);
    // Reports an error only when there is nothing to add, update or remove.
    if (getModel().getEntries().size() == 0 && getModel().getRemovedEntries().size() == 0) {
      addFieldError(getType(), getText("validation.quser.novalid"));
    }
  }

  @Override
  public void setModel(UserEntryModel model) {
    this.model = model;
  }

  @Override
  public UserEntryModel getModel() {
    return this.model;
  }

  @Override
  public AbstractEntryModel getEntryModel() {
    return getModel();
  }

  public static class UserEntryModel extends AbstractEntryModel<UserImportService.UserEntry> {

    /**
     * Counts entries not flagged as updated, so getInsertCount() + getUpdateCount() always equals
     * the number of entries.
     */
    public int getInsertCount() {
      int i = 0;
      for (UserImportService.UserEntry e : getEntries()) {
        if (!e.isUpdated()) {
          i++;
        }
      }
      return i;
    }

    public int getUpdateCount() {
      int i = 0;
      for (UserImportService.UserEntry e : getEntries()) {
        if (e.isUpdated()) {
          i++;
        }
      }
      return i;
    }

    @Override
    public void clean() {
      super.clean();
      // Sets the list to null, not to an empty list, so getRemovedEntries() returns null after
      // clean().
      this.removedEntries = null;
    }

    /**
     * Starts empty, so a fresh model reports no removals.
     */
    private List<UserImportService.UserEntry> removedEntries = new ArrayList<UserImportService.UserEntry>();

    public List<UserImportService.UserEntry> getRemovedEntries() {
      return this.removedEntries;
    }

    public void setRemovedEntries(List<UserImportService.UserEntry> removedEntries) {
      this.removedEntries = removedEntries;
    }

  }

}
