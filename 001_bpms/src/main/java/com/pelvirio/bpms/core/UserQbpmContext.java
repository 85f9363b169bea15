/*
 * Spring-injected service for actions that the signed-in user takes on their own account. These
 * cover password, language, primary group, metadata, stars and profile, plus read access to
 * fetched RSS feeds. Each per-user method first takes the current Quser from the context returned
 * by QbpmConfiguration.getCurrentQbpmContext(), then hands it or its id to a DAO or service.
 * Methods that change the Quser entity directly write it back with quserDao.merge inside a
 * transaction. Beyond its injected collaborators the class holds no state, so no call order is
 * required.
 */
package com.pelvirio.bpms.core;

import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.dao.QuserTriggerDao;
import com.pelvirio.bpms.core.exception.QuserNameExistsException;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.QuserMetadataView;
import com.pelvirio.bpms.core.model.Star;
import com.pelvirio.bpms.core.rss.RSSFetchJob;
import com.pelvirio.bpms.core.service.DbFileService;
import com.pelvirio.bpms.core.service.MetadataService;
import com.pelvirio.bpms.core.service.QuserService;
import com.pelvirio.bpms.core.service.StarService;
import com.sun.syndication.feed.synd.SyndFeed;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class UserQbpmContext {

  private static final Logger log = LoggerFactory.getLogger(UserQbpmContext.class);

  @Autowired
  private QuserDao quserDao;

  @Autowired
  private QuserTriggerDao quserTriggerDao;

  @Autowired
  private QuserService quserService;

  @Autowired
  private RSSFetchJob rssFetchJob;

  @Autowired
  private StarService starService;

  @Autowired
  private DbFileService dbFileService;

  @Autowired
  private MetadataService metadataService;

  /**
   * Looked up on every call rather than kept in a field, so each call works on whichever user the
   * current context holds.
   */
  private QbpmContext getQbpmContext() {
    return QbpmConfiguration.getCurrentQbpmContext();
  }

  @Transactional
  public void changePassword(final String newPassword) {
    Quser quser = getQbpmContext().getQuser();
    // The encoding is left to quserService. The merge below then writes the changed entity.
    this.quserService.setEncodedPassword(quser, newPassword);
    this.quserDao.merge(quser);
  }

  @Transactional
  public void updateLanguage(Locale locale) {
    Quser quser = getQbpmContext().getQuser();
    quser.setLocale(locale);
    this.quserDao.merge(quser);
  }

  /**
   * The id is stored as given, null included; it is not checked against the user's groups.
   */
  @Transactional
  public void setPrimaryQgroup(Long qgroupId) {
    Quser quser = getQbpmContext().getQuser();
    quser.setPrimaryQgroupId(qgroupId);
    this.quserDao.merge(quser);
  }

  /**
   * A key with no stored value gives a view holding an empty string.
   */
  public QuserMetadataView getMetadata(String key) {
    Quser quser = getQbpmContext().getQuser();
    // The key is echoed back in the view alongside the stored string.
    return new QuserMetadataView(key, this.metadataService.getQuserMetadataString(quser, key));
  }

  public void setMetaata(String key, String value) {
    Quser quser = getQbpmContext().getQuser();
    this.metadataService.setQuserMetadata(quser, key, value);
  }

  public void removeMetadata(String key) {
    Quser quser = getQbpmContext().getQuser();
    this.metadataService.removeQuserMetadata(quser, key);
  }

  /**
   * Feeds come from the shared fetch job and are the same for every user.
   */
  public List<SyndFeed> getSyndFeeds() {
    return this.rssFetchJob.getSyndFeeds();
  }

  public Date getSyndFeedLastPublishedDate() {
    return this.rssFetchJob.getLastPublishedDate();
  }

  @Transactional(readOnly = true)
  public List<Star> findStars(final String objectClass) {
    Quser quser = getQbpmContext().getQuser();

    // Stars are limited to the current user's id, so one user never sees another's stars.
    return this.starService.findByQuserIdAndObjectClass(quser.getId(), objectClass);
  }

  @Transactional(readOnly = true)
  public List<Star> findStars(final String objectClass, final Collection<Long> objectIds) {
    Quser quser = getQbpmContext().getQuser();
    return this.starService.findByQuserIdAndObjectClassAndObjectIds(quser.getId(), objectClass, objectIds);
  }

  @Transactional(readOnly = false)
  public void addStar(final String objectClass, final Long objectId, final String description) {
    Quser quser = getQbpmContext().getQuser();
    this.starService.add(quser.getId(), objectClass, objectId, description);
  }

  @Transactional(readOnly = false)
  public void removeStar(final String objectClass, final Long objectId) {
    Quser quser = getQbpmContext().getQuser();
    this.starService.remove(quser.getId(), objectClass, objectId);
  }

  @Transactional
  public void updateProfile(String name, File profileImage, String profileImageContentType, Long pgid) throws IOException, QuserNameExistsException {

    Quser quser = getQbpmContext().getQuser();

    if (profileImage != null) {
      // The icon is stored under "usericon/" plus the user id, for example "usericon/42". When no
      // image is sent, the stored icon is left alone.
      this.dbFileService.put(profileImage, new StringBuilder("usericon/").append(quser.getId()).toString(), profileImageContentType);
    }
    // Name and primary group are updated even when no image was sent. A duplicate name surfaces as
    // QuserNameExistsException.
    this.quserService.updateQuser(quser, name, pgid);
    log.info("set primary group " + " user:" + quser.getName() + "  primaryGroupId:" + pgid);
  }

}
