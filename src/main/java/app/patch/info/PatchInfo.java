/*
 * Describes a patch through three lists: issue strings, BackupFile patches and BackupEntry
 * modules.
 */
package app.patch.info;

import com.liferay.patching.tool.backupinfo.model.BackupEntry;
import com.liferay.patching.tool.backupinfo.model.BackupFile;

import java.util.List;

public interface PatchInfo {
  List<String> getIssues();

  List<BackupFile> getPatches();

  List<BackupEntry> getModules();
}
