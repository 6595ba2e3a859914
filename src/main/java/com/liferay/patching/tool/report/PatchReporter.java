/*
 * Builds the console patch report shared by the version-specific reporters. report loads the
 * product info and patches into fields and then calls the print steps in a fixed order.
 * printDetailedPatchList sets each patch's status, and printFixPackInfo and
 * printIncompatiblePatches read those statuses afterwards. Subclasses supply only printVersion and
 * use the protected fields and helpers that report has already filled.
 */
package com.liferay.patching.tool.report;

import com.liferay.patching.tool.apply.PackageHandler;
import com.liferay.patching.tool.apply.ServiceLocator;
import com.liferay.patching.tool.settings.ToolSettings;
import com.liferay.patching.tool.exception.command.CommandFailureException;
import com.liferay.patching.tool.model.PatchInfo;
import com.liferay.patching.tool.model.VersionInfo;
import com.liferay.patching.tool.patch.Patch;
import com.liferay.patching.tool.patch.load.PatchLoader;
import com.liferay.patching.tool.command.portal.PortalVersionLoader;
import com.liferay.patching.tool.status.PatchStatus;
import com.liferay.patching.tool.system.SystemInfo;
import com.liferay.patching.tool.util.ConsoleUtil;
import com.liferay.patching.tool.util.DateUtil;
import com.liferay.patching.tool.util.MessageBuilder;
import com.liferay.patching.tool.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class PatchReporter implements Reporter {

	public PatchReporter(ToolSettings config, boolean checkServicePacks) {
		this.config = config;
		this.checkServicePacks = checkServicePacks;
	}
	
	@Override
	public final void report() throws Exception {
		// These fields depend on each other in this order: available patches come from the loaded
		// patches, and the selection needs both the available patches and the installed names.
		productInfo = PortalVersionLoader.loadPortalInfo(config);
		patches = patchLoader.loadPatches(config);
		availablePatches = patchService.getAvailablePatches(patches);
		installedPatchNames = productInfo.installedPatches;
		selectedPatches = PackageHandler.getSelectedPatches(availablePatches, installedPatchNames);

		if (patches.isEmpty()) {
			logger.info("There are no patches to view information on. Please check your 'patches' folder.");
		}
		else {
			logger.info("Loading product and patch information...");
		}

		// printDetailedPatchList must run before printFixPackInfo and printIncompatiblePatches,
		// because it assigns the INSTALLABLE and WRONG_VERSION statuses they filter on.
		printVersion();
		printInstalledPatches();
		printAvailablePatches();
		printDetailedPatchList();
		printInstallWarnings();
		printFixPackInfo();
		printUnavailableFixes();
		printIncompatiblePatches();
		Set<Patch> overriddenPatches = PackageHandler.getPatchesByStatus(patches, PatchStatus.OVERRIDDEN);

		if (!overriddenPatches.isEmpty()) {
			ConsoleUtil.printLine();

			String patchVerb = "patches were";

			// Picks the grammatical form: one overridden patch gives "patch was", two or more give
			// "patches were".
			if (overriddenPatches.size() == 1) {
				patchVerb = "patch was";
			}

			String overriddenNames = overriddenPatches.stream().map(Patch::getDisplayName).collect(Collectors.joining(","));

			logger.warn("WARNING: the following " + patchVerb + " overridden by another one: " + overriddenNames);
			logger.warn("Please contact your support representative if you would like to resolve the conflict");
		}
	}

	/**
	 * Called first among the print steps, after report has set productInfo, installedPatchNames
	 * and availablePatches.
	 */
	public abstract void printVersion();
	
	private void printAvailablePatches() {

		if (!availablePatches.isEmpty()) {
			String names = availablePatches.stream().map(Patch::getDisplayName).collect(Collectors.joining(","));

			logger.info("Available patches: " + names);
			ConsoleUtil.printLine();
		}
	}

	/**
	 * Assigns a status and message to each loaded patch, then logs one line for it. Patches
	 * already marked WRONG_VERSION are skipped and are listed later by printIncompatiblePatches.
	 */
	private void printDetailedPatchList() {
		logger.info("Detailed patch list: ");
		// The first selected patch of type "fixpack", or null when none is selected; later
		// branches test for null.
		Optional<Patch> fixPack = selectedPatches.stream().filter(p -> p.getType().equals("fixpack")).findFirst();
		Patch fixPackPatch = fixPack.orElse(null);
		
		for (Patch patch : patches) {
			if (patch.getStatus() == PatchStatus.WRONG_VERSION) {
				continue;
			}

			// A selected patch is ALREADY_INSTALLED if its name is among the installed names;
			// otherwise it is INSTALLABLE.
			if (selectedPatches.contains(patch)) {
				if (installedPatchNames.contains(patch.getPatchName())) {
					patch.setStatus(PatchStatus.ALREADY_INSTALLED);
				}
				else {
					patch.setStatus(PatchStatus.INSTALLABLE);
				}
			}
			else {
				// An installed patch that is not selected is OUTDATED. A hotfix will be removed;
				// any other type will be upgraded to the selected fix pack. A patch that is
				// neither installed nor selected gets a new status only if it is a hotfix.
				boolean outdated = installedPatchNames.contains(patch.getPatchName());
				
				if (outdated) {
					patch.setStatus(PatchStatus.OUTDATED);

					if (Objects.equals("hotfix", patch.getType())) {
						patch.addMessage("Will be removed");
					} else {
						String newFixPack = fixPack.get().getPatchName();
						patch.addMessage("Will be upgraded to " + newFixPack);
					}
				}
				else {
					// If the hotfix is an outdated hotfix, or...
					// ...if the hotfix is a specific hotfix but there's a newer one, or...
					// ... if the hotfix is for a different release 
					if (Objects.equals("hotfix", patch.getType())) {
						// Each lookup takes the first installed name with that prefix, and the
						// first selected hotfix supplies the name offered as the newer patch.
						Optional<String> dxp = installedPatchNames.stream().filter(p-> p.startsWith("dxp")).findFirst();
						Optional<String> sp = installedPatchNames.stream().filter(p-> p.startsWith("sp")).findFirst();
						Optional<String> update = installedPatchNames.stream().filter(p-> p.startsWith("u")).findFirst();
				        Optional<Patch> newPatch = selectedPatches.stream().filter(p -> p.getType().equals("hotfix")).findFirst();
						String newVersion = "";

						if (newPatch.isPresent()) {
							newVersion = newPatch.get().getPatchName();
						}

						// A level starting with "base" is reported as requiring GA1, and it marks
						// the hotfix as built for the base release.
						String baseLevel = patch.getFixPackLevel();
						String expectedVersion =  baseLevel;
						if (baseLevel.startsWith("base")) {
							expectedVersion = "GA1";
						}

						boolean baseRequired = false;
						if (baseLevel.startsWith("base")) {
							baseRequired = true;
						}

						// With nothing installed and no fix pack selected, a base hotfix is
						// OUTDATED and any other hotfix cannot run on GA1.
						if (!dxp.isPresent() && !sp.isPresent() && !update.isPresent() && fixPackPatch == null) {
							if (baseRequired) {
								patch.setStatus(PatchStatus.OUTDATED);
								patch.addMessage("A newer patch is available: " + newVersion);
							}
							else {
								patch.setStatus(PatchStatus.MISSING_REQUIREMENTS);
								patch.addMessage("Incompatible with GA1");
							}
						}
						else if (fixPackPatch != null) {
							// With a fix pack selected, the hotfix is OUTDATED when its level
							// equals the fix pack name; otherwise it is MISSING_REQUIREMENTS. The
							// wording depends on whether that fix pack is already the installed
							// dxp release. For example, with level "dxp-5", fix pack "dxp-6" and
							// "dxp-6" installed, the message is "It requires dxp-5 but dxp-6 is
							// installed".
							String newfixPack = fixPackPatch.getPatchName();

							if (dxp.isPresent()) {
								String installedRelease =  dxp.get();
								
								if (Objects.equals(newfixPack, installedRelease)) {
									if (Objects.equals(newfixPack, baseLevel)) {
										patch.setStatus(PatchStatus.OUTDATED);
										patch.addMessage("A newer patch is available: " + newVersion);
									}
									else {
										patch.setStatus(PatchStatus.MISSING_REQUIREMENTS);
										patch.addMessage("It requires " + expectedVersion + " but " + newfixPack + " is installed");
									}
								}
								else {
									if (Objects.equals(newfixPack, baseLevel)) {
										patch.setStatus(PatchStatus.OUTDATED);
										patch.addMessage("A newer patch is available: " + newVersion);
									}
									else {
										patch.setStatus(PatchStatus.MISSING_REQUIREMENTS);
										patch.addMessage("It requires " + expectedVersion + " but " + newfixPack + " will be installed");
									}
								}
							}
							else {
								 if (Objects.equals(newfixPack, baseLevel)) {
									 patch.setStatus(PatchStatus.OUTDATED);
									 patch.addMessage("A newer patch is available: " + newVersion);
								 } else {
									 patch.setStatus(PatchStatus.MISSING_REQUIREMENTS);
									 patch.addMessage("It requires " + expectedVersion + " but " + newfixPack + " will be installed");									
								 }
							}
						}
						else if (sp.isPresent() || update.isPresent()) {
							// An installed update name takes precedence over a service pack name.
							// With "u20" installed, a hotfix at level "u20" is OUTDATED only when
							// a newer hotfix was selected; otherwise it is WRONG_VERSION.
							String installedVersion = update.isPresent() ? update.get() : sp.get();

							if (StringUtils.isEmpty(newVersion)) {
								patch.setStatus(PatchStatus.WRONG_VERSION);
								patch.addMessage("Incompatible with " + installedVersion);
							}
							else if(Objects.equals(patch.getFixPackLevel(), installedVersion)) {
								patch.setStatus(PatchStatus.OUTDATED);
								patch.addMessage("A newer patch is available: " + newVersion);
							}
							else {
								patch.setStatus(PatchStatus.WRONG_VERSION);
								patch.addMessage("Incompatible with " + installedVersion);
							}
						}

						else if (dxp.isPresent()) {
							// Reached only with a dxp release installed and no fix pack, service
							// pack or update in play.
							String installed = dxp.get();
							patch.setStatus(PatchStatus.MISSING_REQUIREMENTS);
							patch.addMessage("It requires " + expectedVersion + " but " + installed + " is installed");
						}
					}
				}
			}

			// Formats the line as "  [<mark><code>] <name> :: <state><reason>", where the mark is
			// "*" for installed patches and a space otherwise.
			MessageBuilder builder = new MessageBuilder();
			boolean installed = PackageHandler.isPatchInstalled(patch, installedPatchNames);
			
			builder.append("  [");

			if (installed) {
				builder.append("*");
			}
			else {
				builder.append(" ");
			}

			builder.append(PatchStatus.getCode(patch.getStatus()));
			builder.append("] ");
			builder.append(patch.getPatchName());
			builder.append(" :: ");

			if (installed) {
				if (Objects.equals(PatchStatus.ALREADY_INSTALLED, patch.getStatus())) {
					builder.append("Already installed");
				}
				else {
					builder.append("Installed: ");
				}
			}
			else {
				builder.append("Currently not installed: ");
			}

			// An ALREADY_INSTALLED hotfix that is not in the selection is reported as to be
			// removed. Statuses that are neither installed nor installable show the patch's reason
			// text.
			if (patch.getStatus() == PatchStatus.ALREADY_INSTALLED) {
				if (!selectedPatches.contains(patch) && Objects.equals("hotfix", patch.getType())) {
					builder.append("Will be removed");
				} else {
					builder.append("");
				}
			}
			else if (patch.getStatus() == PatchStatus.INSTALLABLE) {
				builder.append("Will be installed: ");
			}
			else {
				builder.append(patch.getReason());
			}

			if (!StringUtils.isEmpty(patch.getDescription())) {
				builder.append(" :: ");
				builder.append(patch.getDescription());
			}

			String buildTarget = patch.getBuildTarget();

			// The build target is shown only when it is non-empty and is neither "LIFERAY" nor
			// "LIFERAYSECURITY".
			if (!StringUtils.isEmpty(buildTarget) &&
				!Objects.equals(buildTarget, "LIFERAY") && 
				!Objects.equals(buildTarget, "LIFERAYSECURITY")) {
				
				builder.append(" :: ");
				builder.append("Built for ");
				builder.append(patch.getBuildTarget());
			}

			logger.info(builder.toString());
		}
	}

	/**
	 * Only names starting with "dxp" or "hotfix" are listed, so service pack names ("sp…") and
	 * update names ("u…") never appear here.
	 */
	private void printInstalledPatches() {
		List<String> installedHotfixes = new ArrayList<>();

		for (String patch : installedPatchNames) {
			if (patch.startsWith("dxp") || patch.startsWith("hotfix")) {
				installedHotfixes.add(patch);
			}
		}

		if (!installedHotfixes.isEmpty()) {
			String installed = String.join(",", installedHotfixes);
			logger.info("Currently installed patches: " + installed);
			ConsoleUtil.printLine();
		}
		else {
			logger.info("Currently installed patches: -");
		}
	}

	/**
	 * A set is used so that a name shared by several WRONG_VERSION patches is printed once.
	 */
	private void printIncompatiblePatches() {
		Set<String> wrongBuild = new HashSet<>();

		for (Patch patch : patches) {
			if (patch.getStatus() == PatchStatus.WRONG_VERSION) {
				wrongBuild.add(patch.getPatchName());
			}
		}

		if (!wrongBuild.isEmpty()) {
			ConsoleUtil.printLine();
			logger.info("Patches that are incompatible with the current product version: ");
			logger.info(String.join(",", wrongBuild));
		}

	}

	/**
	 * Lists the fixes in the product's fixed issues that the package handler reports as not
	 * covered by the selected patches. If any of them also appear under downgrade-warning in the
	 * info XML, it logs the matching help link.
	 */
	private void printUnavailableFixes() throws Exception {
		List<String> unavailableFixes = patchService.getUnavailableFixes(productInfo.fixedIssues, selectedPatches);

		if (!unavailableFixes.isEmpty()) {
			ConsoleUtil.printLine();
			logger.warn("WARNING: some of the currently installed fixes are not available:");

			for (String fixID : unavailableFixes) {
				logger.info("  * " + fixID);
			}

			ConsoleUtil.printLine();
			ConsoleUtil.setOutputFile("output/less-fix-info.output");
			
			PatchInfoReader reader = config.getPatchInfoReader();

			// Loads the shared reader's document on first use, the same lazy pattern
			// PatchInfoReader's own methods follow.
			if (reader.document == null) {
				reader.document = reader.loadDocument();
			}

			// getElementValues returns null when there is no such element or the first one is
			// empty; getCommonElements then gives an empty set, and no warning is logged.
			List<String> warningFixes = PatchInfoReader.getElementValues(reader.document, "downgrade-warning");
			Set<String> commonFixes = getCommonElements(unavailableFixes, warningFixes);
			
			if (!commonFixes.isEmpty()) {
				String warningLink = reader.getHelpLink("downgrade-warning");
				ConsoleUtil.printLine();
				ConsoleUtil.setOutputFile("output/downgrade-warning.output");
				logger.warn(warningLink);
				String fixes = String.join(", ", commonFixes);
				logger.debug("Downgrade warning fixes: " + fixes);
			}
		}
	}

	/**
	 * Prints a summary only when exactly one available hotfix is INSTALLABLE, which relies on the
	 * statuses set earlier in printDetailedPatchList.
	 */
	private void printFixPackInfo() {
		List<Patch> applicableHotfixes = new ArrayList<>();

		for (Patch patch : availablePatches) {
			if (Objects.equals(patch.getStatus(), PatchStatus.INSTALLABLE) &&
				Objects.equals("hotfix", patch.getType())) {
				
				applicableHotfixes.add(patch);
			}
		}

		if (applicableHotfixes.size() != 1) {
			return;
		}

		Patch hotfix = applicableHotfixes.get(0);
		String includedFixes = hotfix.getIncludedParts();
		List<String> includedFixList = Arrays.asList(includedFixes.split(","));

		if (includedFixList.isEmpty()) {
			return;
		}

		// Reversing makes findFirst return the last "portal" entry. For
		// "portal-10,fix-a,portal-12,fix-b" it picks "portal-12", and the message counts 4 - 1 = 3
		// additional fixes.
		Collections.reverse(includedFixList);
		String portalFixPack;

		try {
			// When no included entry starts with "portal", findFirst is empty and get throws; the
			// catch then ends the method without printing.
			portalFixPack = includedFixList.stream().filter(f->f.startsWith("portal")).findFirst().get();
		}
		catch (NoSuchElementException e) {
			return;
		}

		MessageBuilder builder = new MessageBuilder(7);
		builder.append("The ");
		builder.append(hotfix.getDisplayName());
		builder.append(" patch has the ");
		builder.append(portalFixPack);
		builder.append(" fix pack included and ");
		// Every entry except the chosen fix pack is counted, including any other "portal" entries.
		builder.append(String.valueOf(includedFixList.size() - 1));
		builder.append(" additional fix(es).");

		ConsoleUtil.printLine();
		logger.info(builder.toString());
	}

	private void printInstallWarnings() {
		for (Patch patch : selectedPatches) {
			if (!StringUtils.isEmpty(patch.getReason())) {
				logger.warn("");
				logger.warn("WARNING: " + patch.getPatchName() + patch.getReason());
			}
		}
	}

	/**
	 * Only the first filesystem root is examined. The core count is stored only when a root
	 * exists, so cpuCount can be null when it reaches formatCount.
	 */
	protected final void printSystemInfo() {
		VersionInfo pluginVersion = config.getVersionInfo();
		logger.info("  * patching-tool version: " + pluginVersion.versionName);
		logger.info("  * time: " + DateUtil.getCurrentTime());
		Map<String, String> fsInfo = new HashMap<>();
		fsInfo.put("hostname", SystemInfo.getHostName());
		File[] drives = File.listRoots();

		if (drives.length > 0) {
			fsInfo.put("cpu.total.cores", String.valueOf(SystemInfo.countProcessors()));
			fsInfo.put("fs.root", drives[0].getAbsolutePath());
			fsInfo.put("fs.root.total.space", SystemInfo.formatSize(drives[0].getTotalSpace()));
			fsInfo.put("fs.root.usable.space", SystemInfo.formatSize(drives[0].getUsableSpace()));
		}

		String cpuCount = fsInfo.get("cpu.total.cores");
		String hostname = fsInfo.get("hostname");

		logger.info("  * host: " + hostname + " (" + StringUtils.formatCount(cpuCount) + " cores)");
	}

	/**
	 * Throws CommandFailureException when the build number is missing. Both subclasses call this
	 * first, so the report stops before anything else in the version section is logged.
	 */
	protected final void printProductInfo() {
		logger.info("Product information: ");

		if (productInfo.buildNumber == null) {
			throw new CommandFailureException("Problem with the build number: " + productInfo.buildNumber);
		}

		logger.info("  * build number: " + productInfo.buildNumber);
	}

	/**
	 * Returns the distinct strings present in both lists, or an empty set if either list is null.
	 */
	private Set<String> getCommonElements(List<String> firstList, List<String> secondList) {
		Set<String> commonFixes;
		
		if (firstList == null || secondList == null) {
			commonFixes = new HashSet<>();
		}
		
		else {
			commonFixes = new HashSet<>(firstList);
			commonFixes.retainAll(secondList);
		}
		
		return commonFixes;
	}
	
	/**
	 * The patches that are available for installation
	 */
	protected Set<Patch> availablePatches;

	/**
	 * The product information loaded from the portal
	 */
	protected PatchInfo productInfo;
	
	/**
	 * Whether the service pack versions should be checked
	 */
	protected boolean checkServicePacks;
	
	/**
	 * A list of strings containing the names of the installed patches
	 */
	protected List<String> installedPatchNames;
	
	/**
	 * A config class object instance
	 */
	protected ToolSettings config;
	
	/**
	 * A class object instance that handles the patch packages
	 */
	protected PackageHandler patchService = ServiceLocator.getPackageHandler();
	
	/**
	 * A class object instance that provides access to the PatchLoader utility class
	 */
	private PatchLoader patchLoader = new PatchLoader();
	
	/**
	 * A class object instance that stores patches in a set
	 */
	private Set<Patch> patches;
	
	/**
	 * The patches selected for installation
	 */
	private Set<Patch> selectedPatches;
	
	/**
	 * A class object instance that the Log4j API uses to log messages
	 */
	private static Logger logger = LogManager.getLogger(PatchReporter.class);
}
