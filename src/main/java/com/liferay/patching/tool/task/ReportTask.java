/*
 * Builds and logs a report of marketplace suites and module bundle versions. execute loads portal
 * info, then findModules collects files from the configured base, modules and portal folders, and
 * findLpkgFiles collects lpkg files from the marketplace folder. Suite properties and bundle
 * manifests from those lists are formatted, sorted with a locale collator and logged. Any
 * CommandException raised along the way is logged as an error and rethrown as an unchecked
 * CommandFailureException.
 */
package com.liferay.patching.tool.task;

import aQute.bnd.header.OSGiHeader;
import aQute.bnd.header.Parameters;
import app.version.Version;

import com.liferay.patching.tool.apply.FileOperations;
import com.liferay.patching.tool.apply.ServiceLocator;
import com.liferay.patching.tool.bundle.BundleList;
import com.liferay.patching.tool.bundle.LpkgList;
import com.liferay.patching.tool.bundle.ModuleList;
import com.liferay.patching.tool.exception.command.CommandException;
import com.liferay.patching.tool.exception.command.CommandFailureException;
import com.liferay.patching.tool.command.portal.PortalVersionLoader;
import com.liferay.patching.tool.util.MessageBuilder;
import com.liferay.patching.tool.util.StringUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Collator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.jar.Attributes;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReportTask extends AbstractTask
{
    private static final Logger logger = LogManager.getLogger( ReportTask.class );

    private static final FileOperations fileUtils = ServiceLocator.getFileOperations();

    @Override
    public final void execute()
    {
        try
        {
            // Portal info is loaded before any folder lookup; its return value is not used here.
            PortalVersionLoader.loadPortalInfo( toolSettings );

            BundleList modules = findModules();
            BundleList lpkgFiles = findLpkgFiles();

            logger.info( "Suite information:" );

            Map<?, Properties> suites = lpkgFiles.getSuites();
            if ( suites.isEmpty() )
            {
                logger.info( "  * Not available" );
            }
            else
            {
                // The collator orders lines by locale. Lines it ranks equal are kept once, so two
                // suites with the same category, title and version print a single line.
                Set<String> suiteStrings = new TreeSet<>( Collator.getInstance() );
                for ( Map.Entry<?, Properties> entry : suites.entrySet() )
                {
                    Properties properties = entry.getValue();
                    // The argument 7 equals the number of appends that follow. For category A,
                    // title B and version 1.0 the line reads "  * A: B:1.0".
                    MessageBuilder suiteString = new MessageBuilder( 7 );
                    suiteString.append( "  * " );
                    suiteString.append( properties.getProperty( "category" ) );
                    suiteString.append( ":" );
                    suiteString.append( " " );
                    suiteString.append( properties.getProperty( "title" ) );
                    suiteString.append( ":" );
                    suiteString.append( properties.getProperty( "version" ) );
                    suiteStrings.add( suiteString.toString() );
                }

                suiteStrings.forEach( logger::info );
            }

            logger.info( "" );

            logger.info( "Module versions:" );

            Map<String, Attributes> bundles = modules.getBundles();
            printBundles( bundles );

            logger.info( "" );
        }
        catch ( CommandException exception )
        {
            logger.error( exception.getMessage() );

            throw new CommandFailureException( exception );
        }
    }

    private ModuleList findModules() throws CommandException
    {
        String basePath = toolSettings.getFolderProperty( "module.framework.base.path" );
        // A missing base path fails at once, before the optional modules and portal paths are
        // read.
        if ( basePath == null )
        {
            throw new CommandException( "Missing config element: module.framework.base.path" );
        }

        String modulesPath = toolSettings.getFolderProperty( "module.framework.modules.path" );
        String portalPath = toolSettings.getFolderProperty( "module.framework.portal.path" );
        Path osgiFile = basePath == null ? null : Paths.get( basePath );
        // The base folder must exist on disk, because it is always scanned below.
        if ( osgiFile == null || Files.notExists( osgiFile ) )
        {
            String message = "OSGi folder does not exist: " + basePath;
            logger.debug( message );
            throw new CommandException( message );
        }

        // A set, so a file reached through two configured folders is counted once.
        Set<Path> moduleFiles = new HashSet<>();

        try
        {
            // A modules path that starts with the base path is not scanned separately, since the
            // recursive scan of the base folder reaches it anyway. A null or empty path is
            // ignored.
            if ( !StringUtils.isEmpty( modulesPath ) && !modulesPath.startsWith( basePath ) )
            {
                if ( Files.notExists( Paths.get( modulesPath ) ) )
                {
                    String message = "Modules folder does not exist: " + modulesPath;
                    logger.debug( message );
                    throw new CommandException( message );
                }

                collectModuleFiles( modulesPath, moduleFiles );
            }

            // Same rule as for the modules path: the folder must exist unless it lies under the
            // base path or is empty.
            if ( !StringUtils.isEmpty( portalPath ) && !portalPath.startsWith( basePath ) )
            {
                if ( Files.notExists( Paths.get( portalPath ) ) )
                {
                    String message = "Portal folder does not exist: " + portalPath;
                    logger.debug( message );
                    throw new CommandException( message );
                }

                collectModuleFiles( portalPath, moduleFiles );
            }

            // The base folder is scanned last, after the optional folders passed their checks.
            collectModuleFiles( basePath, moduleFiles );
        }
        catch ( CommandException exception )
        {
            // Every CommandException from the try, including the missing-folder ones above, is
            // replaced by this generic message. The detail reaches only the debug log.
            String message = "Error during finding modules";
            logger.debug( message + ": " + exception );
            throw new CommandException( message );
        }

        // Skips everything below the OSGi state folder
        Predicate<Path> ignoredFolders = path -> !path
            .toString()
            .contains( Paths.get( "osgi", "state" ).toString() );

        // The filter is a substring test on the full path with the platform separator. For
        // example, on Unix ".../osgi/state/x/bundle.jar" is dropped, while
        // ".../osgi/modules/a.jar" is kept.
        Set<Path> filteredModuleFiles = moduleFiles
            .stream()
            .filter( ignoredFolders )
            .collect( Collectors.toSet() );

        return new ModuleList( filteredModuleFiles );
    }

    private LpkgList findLpkgFiles() throws CommandException
    {
        String marketplacePath = toolSettings.getFolderProperty( "module.framework.marketplace.path" );
        // A missing marketplace path fails before any disk access.
        if ( marketplacePath == null )
        {
            throw new CommandException( "Missing config element: module.framework.marketplace.path" );
        }

        Path lpkgDirectory = Paths.get( marketplacePath );
        if ( Files.notExists( lpkgDirectory ) )
        {
            String message = "Marketplace suite auto deploy folder does not exist: " + marketplacePath;
            logger.debug( message );
            throw new CommandException( message );
        }

        try
        {
            logger.debug( "Looking for LPKG files at " + marketplacePath );

            // Lists every file below the marketplace folder, then keeps only those whose names end
            // in lpkg.
            Set<Path> files = FileOperations.listFilesRecursively( marketplacePath );
            logger.debug( files.size() + " files found in " + marketplacePath );

            Set<Path> lpkgFiles = FileOperations.filterPathsByEnding( files, "lpkg" );
            LpkgList lpkgList = new LpkgList( lpkgFiles );
            logger.debug( lpkgList.files.size() + " LPKG files found in " + marketplacePath );

            return lpkgList;
        }
        catch ( IOException exception )
        {
            String message =
                String.format( "Error during finding modules in %s", marketplacePath );
            logger.debug( message );
            throw new CommandException( message + ": " + exception );
        }
    }

    /**
     * Adds every file found below path to moduleFiles. Any listing failure becomes a
     * CommandException naming the folder.
     */
    private static void collectModuleFiles( String path, Set<Path> moduleFiles ) throws CommandException
    {
        logger.debug( "Looking for module files at " + path );

        Set<Path> files;
        try
        {
            files = FileOperations.listFilesRecursively( path );
        }
        catch ( Exception exception )
        {
            String message = exception.getMessage();
            String exceptionMessage = "java.nio.file.AccessDeniedException: ";
            // Rewrites the exception prefix to shorter text, e.g.
            // "java.nio.file.AccessDeniedException: /opt/x" becomes "Access Denied: /opt/x".
            if ( message.contains( exceptionMessage ) )
            {
                message = message.replace( exceptionMessage, "Access Denied: " );
            }

            String errorMessage = "Could not list module files in %s: %s";
            throw new CommandException( String.format( errorMessage,
                path, message ) );
        }

        // A null listing adds nothing and raises no error.
        if ( files != null )
        {
            logger.debug( files.size() + " files found in " + path );
            moduleFiles.addAll( files );
        }
    }

    /**
     * Logs one sorted "  name:version" line per bundle, followed by a blank line and the bundle
     * count.
     */
    private static void printBundles( Map<String, Attributes> bundles )
    {
        Set<String> moduleStrings = new TreeSet<>( Collator.getInstance() );
        for ( Map.Entry<String, Attributes> entry : bundles.entrySet() )
        {
            Attributes attributes = entry.getValue();
            String name = attributes.getValue( "Bundle-SymbolicName" );

            // Bundle-SymbolicName is parsed as an OSGi header and only its first key is kept, so
            // "com.example.foo;singleton:=true" prints as "com.example.foo".
            Parameters bundleMap = OSGiHeader.parseHeader( name );
            Iterator<String> iterator = bundleMap.keySet().iterator();
            name = iterator.next();

            String version = attributes.getValue( "Bundle-Version" );
            // The version is parsed and printed through the Version type rather than as the raw
            // header text.
            Version installedVersion = Version.parse( version );

            MessageBuilder moduleString = new MessageBuilder( 5 );
            moduleString.append( " " );
            moduleString.append( " " );
            moduleString.append( name );
            moduleString.append( ":" );
            moduleString.append( String.valueOf( installedVersion ) );
            moduleStrings.add( moduleString.toString() );
        }

        moduleStrings.forEach( logger::info );
        logger.info( "" );
        // The count is the number of map entries. It can exceed the number of printed lines when
        // the collator merges equal lines.
        logger.info( "  * Number of processed bundles: " + bundles.size() );
    }
}
