package com.liferay.patching.tool.apply;

import com.liferay.patching.tool.model.PatchInfo;
import com.liferay.patching.tool.patch.Patch;
import com.liferay.patching.tool.report.PatchInfoReader;
import com.liferay.patching.tool.status.PatchStatus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Chooses among the loaded patches and compares them with the installed product.
 */
public class PackageHandler {

	/**
	 * The highest service pack listed for the product's build number, 0 when none is.
	 */
	public static int getAvailableServicePackVersion(
		PatchInfo productInfo, PatchInfoReader reader) {

		Map<Integer, List<String>> servicePacks = reader.getServicePacks(
			productInfo);

		if (servicePacks.isEmpty()) {
			return 0;
		}

		return servicePacks.keySet().iterator().next();
	}

	public static Set<Patch> getPatchesByStatus(
		Set<Patch> patches, PatchStatus status) {

		return patches.stream().filter(
			patch -> patch.getStatus() == status
		).collect(
			Collectors.toCollection(LinkedHashSet::new)
		);
	}

	/**
	 * The newest fix pack and the newest hotfix; the patches come ordered from oldest to newest.
	 */
	public static Set<Patch> getSelectedPatches(
		Set<Patch> availablePatches, List<String> installedPatchNames) {

		Patch fixPack = null;
		Patch hotfix = null;

		for (Patch patch : availablePatches) {
			if (Objects.equals("fixpack", patch.getType())) {
				fixPack = patch;
			}
			else if (Objects.equals("hotfix", patch.getType())) {
				hotfix = patch;
			}
		}

		Set<Patch> selectedPatches = new LinkedHashSet<>();

		if (fixPack != null) {
			selectedPatches.add(fixPack);
		}

		if (hotfix != null) {
			selectedPatches.add(hotfix);
		}

		return selectedPatches;
	}

	public static boolean isPatchInstalled(
		Patch patch, List<String> installedPatchNames) {

		return installedPatchNames.contains(patch.getPatchName());
	}

	/**
	 * All patches except those built for another product version.
	 */
	public Set<Patch> getAvailablePatches(Set<Patch> patches) {
		return patches.stream().filter(
			patch -> patch.getStatus() != PatchStatus.WRONG_VERSION
		).collect(
			Collectors.toCollection(LinkedHashSet::new)
		);
	}

	/**
	 * The highest service pack whose fixed issues the product and the available patches hold
	 * together, 0 when none is.
	 */
	public int getInstallableServicePackVersion(
		Set<Patch> availablePatches, PatchInfo productInfo,
		PatchInfoReader reader) {

		Set<String> fixedIssues = new HashSet<>(productInfo.fixedIssues);

		for (Patch patch : availablePatches) {
			fixedIssues.addAll(patch.getFixedIssues());
		}

		for (Map.Entry<Integer, List<String>> servicePack :
				reader.getServicePacks(productInfo).entrySet()) {

			if (fixedIssues.containsAll(servicePack.getValue())) {
				return servicePack.getKey();
			}
		}

		return 0;
	}

	/**
	 * The installed fixes that none of the selected patches holds.
	 */
	public List<String> getUnavailableFixes(
		List<String> installedFixes, Set<Patch> selectedPatches) {

		Set<String> selectedFixes = new HashSet<>();

		for (Patch patch : selectedPatches) {
			selectedFixes.addAll(patch.getFixedIssues());
		}

		List<String> unavailableFixes = new ArrayList<>();

		for (String fix : installedFixes) {
			if (!selectedFixes.contains(fix)) {
				unavailableFixes.add(fix);
			}
		}

		return unavailableFixes;
	}

}
