/*
 * Describes a downloadable map area: identity, size, download progress and an offline status. The
 * status combines three flags, corrupted, deprecated and outdated, into single enum values. Each
 * query method tests for either the plain value or the combined value that includes it. The mark
 * methods move between these values while keeping whichever other flag is already set. getAction
 * derives the button action from the downloading flag and offline availability.
 */
package app.ui;

import com.welbetia.ar.R;

import java.io.Serializable;
import java.util.List;

public class Area implements Serializable {

  public final String areaId;
  public final String name;
  public final String url;
  public final int incrementalId;
  public int version;
  public int count;
  public float size;
  public boolean downloading;
  public int downloadProgress;
  public String description;
  public List<String> metadata;
  public OfflineStatus status;

  public Area(String id, String name, float size, int incrementalId, String url, String description, List<String> metadata, int version) {
    this.areaId = id;
    this.name = name;
    this.size = size;
    this.incrementalId = incrementalId;
    this.url = url;
    this.description = description;
    this.metadata = metadata;
    // New areas start as not offline; count starts at 1.
    this.status = OfflineStatus.NOT_OFFLINE;
    this.version = version;
    this.count = 1;
  }

  /**
   * Switching on leaves any status that is already offline unchanged, so CORRUPTED stays
   * CORRUPTED. Switching off always resets the status to NOT_OFFLINE.
   */
  public void setAvailableOffline(boolean availableOffline) {
    if (availableOffline != isAvailableOffline()) {
      status = availableOffline ? OfflineStatus.OFFLINE_OK : OfflineStatus.NOT_OFFLINE;
    }
  }

  /**
   * Every status except NOT_OFFLINE counts as available offline, including the corrupted,
   * deprecated and outdated variants.
   */
  public boolean isAvailableOffline() {
    return status != OfflineStatus.NOT_OFFLINE;
  }

  public boolean isCorrupted() {
    return status.equals(OfflineStatus.CORRUPTED) || status.equals(OfflineStatus.CORRUPTED_DEPRECATED) || status.equals(OfflineStatus.CORRUPTED_OUTDATED);
  }

  public boolean isDeprecated() {
    return status.equals(OfflineStatus.DEPRECATED) || status.equals(OfflineStatus.CORRUPTED_DEPRECATED);
  }

  public boolean isOutdated() {
    return status.equals(OfflineStatus.OUTDATED) || status.equals(OfflineStatus.CORRUPTED_OUTDATED);
  }

  /**
   * Compares identity, size, download fields, description and the offline flag only; version,
   * count, metadata and the exact status variant are ignored.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || Area.class != o.getClass()) return false;

    Area area = (Area) o;

    if (incrementalId != area.incrementalId) return false;
    if (Float.compare(area.size, size) != 0) return false;
    if (isAvailableOffline() != area.isAvailableOffline()) return false;
    if (downloading != area.downloading) return false;
    if (downloadProgress != area.downloadProgress) return false;
    if (description != null ? !description.equals(area.description) : area.description != null)
      return false;
    if (areaId != null ? !areaId.equals(area.areaId) : area.areaId != null) return false;
    if (name != null ? !name.equals(area.name) : area.name != null) return false;
    return url != null ? url.equals(area.url) : area.url == null;

  }

  /**
   * Keeps an existing deprecated or outdated flag: OUTDATED becomes CORRUPTED_OUTDATED, and
   * CORRUPTED_DEPRECATED stays as it is.
   */
  public void markCorrupted() {
    if (isDeprecated()) {
      status = OfflineStatus.CORRUPTED_DEPRECATED;
    } else if (isOutdated()) {
      status = OfflineStatus.CORRUPTED_OUTDATED;
    } else {
      status = OfflineStatus.CORRUPTED;
    }
  }

  /**
   * A corrupted area becomes CORRUPTED_DEPRECATED, even when it was CORRUPTED_OUTDATED; OUTDATED
   * becomes plain DEPRECATED.
   */
  public void markDeprecated() {
    if (isCorrupted()) {
      status = OfflineStatus.CORRUPTED_DEPRECATED;
    } else {
      status = OfflineStatus.DEPRECATED;
    }
  }

  @Override
  public String toString() {
    return "Area{" +
            "incrementalID=" + incrementalId +
            ", description='" + description + '\'' +
            ", id='" + areaId + '\'' +
            ", name='" + name + '\'' +
            ", size=" + size +
            ", availableOffline=" + isAvailableOffline() +
            ", downloading=" + downloading +
            ", progressDownload=" + downloadProgress +
            ", url='" + url + '\'' +
            ", metadata=" + metadata +
            ", version=" + version +
            '}';
  }

  /**
   * An ongoing download always yields CANCEL_OPERATION; otherwise an offline area offers DELETE
   * and any other area offers DOWNLOAD.
   */
  public AreaAction getAction() {
    AreaAction action = AreaAction.CANCEL_OPERATION;
    if (!downloading) {
      if (isAvailableOffline()) {
        action = AreaAction.DELETE;
      } else {
        action = AreaAction.DOWNLOAD;
      }
    }
    return action;
  }

  public enum AreaAction {
    DELETE, DOWNLOAD, CANCEL_OPERATION
  }

  /**
   * Every status except NOT_OFFLINE shares the same title string; the combined corrupted values
   * reuse the icon of their deprecated or outdated counterpart.
   */
  public enum OfflineStatus {
    NOT_OFFLINE(R.string.offline_status_not_offline_title, R.string.offline_status_not_offline_description, R.drawable.ic_download_offline_24dp),
    OFFLINE_OK(R.string.offline_status_offline_title, R.string.offline_status_offline_description, R.drawable.ic_offline_ok_24dp),
    DEPRECATED(R.string.offline_status_offline_title,
            R.string.offline_status_deprecated_description, R.drawable.ic_offline_deprecated_24dp),
    OUTDATED(R.string.offline_status_offline_title,
            R.string.offline_status_outdated_description, R.drawable.ic_refresh_24dp),
    CORRUPTED(R.string.offline_status_offline_title,
            R.string.offline_status_corrupted_description,
            R.drawable.ic_offline_corrupted_24dp),
    CORRUPTED_DEPRECATED(R.string.offline_status_offline_title,
            R.string.offline_status_corrupted_deprecated_description,
            R.drawable.ic_offline_deprecated_24dp),
    CORRUPTED_OUTDATED(R.string.offline_status_offline_title,
            R.string.offline_status_corrupted_outdated_description,
            R.drawable.ic_refresh_24dp);

    public int nameRes;
    public int descriptionRes;
    public int iconRes;

    OfflineStatus(int nameRes, int descriptionRes, int iconRes) {
      this.nameRes = nameRes;
      this.descriptionRes = descriptionRes;
      this.iconRes = iconRes;
    }
  }

}
