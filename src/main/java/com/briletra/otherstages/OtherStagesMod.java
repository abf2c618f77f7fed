/*
 * Bootstraps the mod and ties its lifecycle to Forge's two event buses. The constructor registers
 * items, config and mod-bus listeners, then puts this instance and a StageEventHandler on the
 * Forge bus so the server-lifecycle and command handlers below receive events. Common setup starts
 * networking, recipe-viewer and quest integrations; the config handlers pass SERVER config loads
 * and reloads on to ConfigManager. Server start and server stop both reset the same static runtime
 * caches across several subsystems, so state held in static fields does not carry over from one
 * server session into the next within the same JVM.
 */
package com.briletra.otherstages;

import com.briletra.otherstages.commands.StageCommands;
import com.briletra.otherstages.core.ConfigManager;
import com.briletra.otherstages.core.StageManager;
import com.briletra.otherstages.enforcement.RecoveryService;
import com.briletra.otherstages.enforcement.SafePositionTracker;
import com.briletra.otherstages.events.StageEventHandler;
import com.briletra.otherstages.integration.RecipeViewerManager;
import com.briletra.otherstages.integration.quest.QuestModManager;
import com.briletra.otherstages.items.ModItems;
import com.briletra.otherstages.network.NetworkHandler;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod("otherstages")
public class OtherStagesMod {

    public static final String MODID = "otherstages";
    public static final Logger LOGGER = LogManager.getLogger();

    public OtherStagesMod() {
        IEventBus modEventBus = net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext.get().getModEventBus();
        
        // Register mod items first
        ModItems.register(modEventBus);
        
        // Register configurations
        ConfigManager.register();
        
        // Subscribe to mod loading events
        modEventBus.addListener(this::commonSetup);
        modEventBus.addListener(this::onConfigLoad);
        modEventBus.addListener(this::onConfigReload);
        
        // Register the event handlers
        // Registrar el manejador de eventos principal
        MinecraftForge.EVENT_BUS.register(this);
        MinecraftForge.EVENT_BUS.register(new StageEventHandler());
        
        LOGGER.info("OtherStages mod initialized");
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        LOGGER.info("=== COMMON SETUP STARTED ===");
        // enqueueWork defers the block until after the parallel setup phase and runs it on the
        // main thread, so the three init calls run one after another in this order.
        event.enqueueWork(() -> {
            // Inicializar NetworkHandler
            NetworkHandler.init();
            LOGGER.info("NetworkHandler initialized");
            
            // Inicializar integración con visores de recetas
            RecipeViewerManager.init();
            
            // Inicializar integración con mods de quests
            QuestModManager.init();
            
            LOGGER.info("Common setup completed");
        });
    }

    @SubscribeEvent
    public void onConfigLoad(final ModConfigEvent.Loading event) {
        // Only the SERVER config type is forwarded; loads of any other config type are logged
        // nowhere and ignored.
        if (event.getConfig().getType() == ModConfig.Type.SERVER) {
            LOGGER.info("Server configuration loaded: {}", event.getConfig().getFileName());
            ConfigManager.onConfigLoad(event.getConfig());
        }
    }

    @SubscribeEvent
    public void onConfigReload(final ModConfigEvent.Reloading event) {
        if (event.getConfig().getType() == ModConfig.Type.SERVER) {
            LOGGER.info("Server configuration reloaded: {}", event.getConfig().getFileName());
            ConfigManager.onConfigReload(event.getConfig());
        }
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        StageCommands.register(event.getDispatcher());
        LOGGER.info("Registered mod commands");
    }
    
    /**
     * Caches are cleared before stages are reloaded, so the reload and validation below start from
     * empty player and boundary state.
     */
    @SubscribeEvent
    public void onServerStarting(net.minecraftforge.event.server.ServerStartingEvent event) {
        LOGGER.info("=== SERVER STARTING ===");
        
        // Clear all runtime state and cached player data
        com.briletra.otherstages.events.BiomeAccessHandler.resetRuntimeState();
        com.briletra.otherstages.events.StructureAccessHandler.resetRuntimeState();
        SafePositionTracker.clearAll();
        RecoveryService.clearAll();
        com.briletra.otherstages.boundary.BoundarySyncHandler.clearAll();
        com.briletra.otherstages.boundary.BoundaryEngine.clearCaches();
        StageManager.clearAllPlayerData();

        // Reload stages
        boolean loadSuccess = StageManager.reloadStages();

        // Validate configuration after load
        ConfigManager.validateConfiguration();

        // Log result
        int stagesCount = StageManager.getAllStages().size();
        LOGGER.info("Server started with {} stages loaded from snapshot revision {}", stagesCount, StageManager.getSnapshotRevision());
        
        // Warn when no stages were loaded
        if (!loadSuccess || stagesCount == 0) {
            LOGGER.warn("WARNING! No stages loaded. Mod will not apply restrictions.");
        }
    }
    
    /**
     * Clears the same caches as server start, and additionally calls StageManager.clearCache,
     * which server start does not call.
     */
    @SubscribeEvent
    public void onServerStopped(net.minecraftforge.event.server.ServerStoppedEvent event) {
        com.briletra.otherstages.events.BiomeAccessHandler.resetRuntimeState();
        com.briletra.otherstages.events.StructureAccessHandler.resetRuntimeState();
        SafePositionTracker.clearAll();
        RecoveryService.clearAll();
        com.briletra.otherstages.boundary.BoundarySyncHandler.clearAll();
        com.briletra.otherstages.boundary.BoundaryEngine.clearCaches();
        StageManager.clearAllPlayerData();
        StageManager.clearCache();
        LOGGER.info("OtherStages runtime state cleared");
    }
}
