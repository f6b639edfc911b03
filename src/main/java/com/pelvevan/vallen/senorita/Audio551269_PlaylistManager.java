package com.pelvevan.vallen.senorita;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio551269_PlaylistManager extends IntentService
{	
	/**
	 * Broadcast actions reuse this prefix, but extras use EXTRA_PREFIX, which has no "Audio551269"
	 * part. Receivers must match these exact strings.
	 */
	private static final String ACTION_PREFIX = "com.pelvevan.vallen.senorita.Audio551269.PlaylistManager.";
	
	private static final String EXTRA_PREFIX = "com.pelvevan.vallen.senorita.PlaylistManager.";
	
	////
	// Actions públicas recebidas por startService().
	
	private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	
	////
	// Extras usados para comunicação public->private/private->public.

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	public static final String 	EXTRA_FILENAME				   = EXTRA_PREFIX + "extra.FILENAME";
	public static final String 	EXTRA_MAX_AGE_MILLISECS 	   = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String 	EXTRA_SAVE_AFTER_EXPANDING	   = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String  EXTRA_FILES_RES_ID			   = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String  EXTRA_TITLES_RES_ID			   = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String  EXTRA_DESCRIPTIONS_RES_ID	   = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String  EXTRA_TRACK_TYPES_RES_ID	   = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String  EXTRA_PLAYLIST_ID			   = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	

	////
	// Broadcasts enviados pelo serviço.
	
	public static final String BROADCAST_ERROR 			 = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String  BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED  = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	
	/**
	 * Static, so the playlist outlives any one service instance and is shared with AudioService
	 * and other callers in the process.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand writes these fields on the main thread while onHandleIntent
	 * reads them on the worker thread. cancelled is never reset, so any later LOAD or EXPAND
	 * handled by this same instance also ends as cancelled.
	 */
	private volatile boolean cancelled = false;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;
	
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist pl)
	{
		currentPlaylist = pl;
	}
	
	
	
	public Audio551269_PlaylistManager() 
	{
		super("Audio551269_PlaylistManager");
	}
	
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	


	/**
	 * A save in progress is left alone. Only a loader that is still loading or saving is marked
	 * cancelled.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			// Se não está salvando a playlist, cancela o loader
			// se ele ainda estiver carregando ou salvando.

			if (loader != null)
			{
				if (loader.isLoading() || loader.isSaving())
					loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
			}
		}

		// Se estiver expandindo ou ainda aguardando para expandir,
		// então cancela a thread que faz a 
		// expansão.

		if (expander != null)
		{
			if (expander.isExpanding() || expander.isPending())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}



	/**
	 * CANCEL is handled here, not in onHandleIntent, because IntentService queues intents and
	 * would run it only after the current load or expansion ends. The intent is still passed to
	 * super, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				// Se está carregando conteúdo, avisa o loader. Se o loader já tiver terminado,
				// não tem problema.

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
				}


				// Se está expandindo, aborta.

				if (expander != null)
				{
					expander.cancel();
				}


				// Para o serviço.

				this.stopSelf();	// Quando retornar, o serviço finalizará.
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				updateStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
													             24 * 60 * 60 * 1000);	// 24 horas.
				
				// Carrega a playlist. Se retornar null (porque nenhum lugar seguro para 
				// armazenamento está disponível, ou porque o arquivo em disco, havendo um, 
				// é muito velho, ou ainda porque não havia arquivo no disco), avisa que a
				// playlist não foi carregada.
				
				// Se não houver nome do arquivo, dá erro.
				
				if (filename == null || "".equals(filename))
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
					// A null filename is sent with no FILENAME extra, and an empty one is sent as
					// "".
					broadcastError(filename, null);
					return;
				}


				Playlist l = loadPlaylist(filename, maxAgeMillisecs);

				// This runs even when l is not null. A cancelled load is then neither made current
				// nor broadcast, although loadPlaylist has already passed it to
				// AudioService.onPlaylistLoaded.
				if (cancelled || 
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled()))
				{
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (l != null)
				{
					if (l != null)
					{
						// Broadcasta a notificação.

						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT); 

						// Atualiza a playlist mantida pelo serviço.

						setCurrentPlaylist(l);

						// Coloca informações no intent.

						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, l.playlistId);

						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
				else
				{
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT); 

					// Coloca informações no intent.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			} 
			else 
			if (ACTION_EXPAND.equals(action))
			{
				updateStatus(PlaylistStatus.EXPANDING);
				
				Playlist pl = getCurrentPlaylist();
				
				if (pl != null)
				{
					final String playlistId = pl.playlistId;
					
					// A missing extra gives 0, which is not a valid resource id, so callers must
					// supply all four array ids.
					final int filesResId		   = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId		   = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId	   = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypeResId	   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0); 
																		 
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// A null filename passes this test. savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
													   intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Expande o que foi carregado.
					
					Playlist expandedPlaylist = null;
					
					if (cancelled)
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.playlistId);
						return;
					}
					else
					if (pl != null)
					{
						Resources r = getResources();
						
						if (r != null)
						{
							// Stored in the field so that onStartCommand and onDestroy can cancel
							// it from another thread.
							expander = new Playlist.PlaylistExpander(pl.playlistId, pl.folder);
							
							if (expander != null)
							{
								String[] files			= r.getStringArray(filesResId);
								String[] titles			= r.getStringArray(titlesResId);
								String[] descriptions	= r.getStringArray(descriptionsResId);
								String[] trackTypes		= r.getStringArray(trackTypeResId);
								expander.title = pl.title;
								expander.author = pl.author;
								expander.description = pl.description;
								expander.createdTime = pl.createdTime;
								
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
													    .build();
							}
						}
					}
					
					if (expander != null)
					{
						if (expander.isCancelled())
						{
							updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
							return;
						}
					}
					
					if (expandedPlaylist != null)
					{
						updateStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED); 
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT); 

							// Atualiza a playlist mantida pelo serviço.

							setCurrentPlaylist(expandedPlaylist);

							// Coloca o id da playlist no intent.

							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);

							broadcastManager.sendBroadcast(loadedIntent);
						}
						
						// After a save, the status ends as SAVED or ERROR_SAVING rather than
						// EXPANDED.
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else
			if (ACTION_SAVE.equals(action))
			{
				updateStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// If there is no current playlist, this ends in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			}
		}
	}
	
	
	/**
	 * Returns null when the playlist is stale, not found, unreadable, cancelled or failed. The
	 * reason is left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist l = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				// Pega a hora atual.
				
				long currentTime = System.currentTimeMillis();
				
				
				// Carrega a playlist no loader apenas se houver armazenamento
				// seguro para binários a ser botado em uso.
				
				loader.load(Audio551269_PlaylistManager.this, filename);
				
				
				// Só continua trabalhando se o loader não foi cancelado.
				
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// The time is taken before load(), so load time does not count toward the age.
					// Example: with a max of 86,400,000 and a file saved 25 h earlier, dt =
					// 90,000,000, which marks it STALE. A negative dt means the timestamp is in
					// the future and is also treated as stale. A max of 0 or less skips the age
					// check.
					long dt = currentTime - loader.lastModified;
					
					if (maxAgeMillisecs > 0 &&
					    (dt < 0 || dt > maxAgeMillisecs))
					{
						// Só carrega se a playlist não for velha demais, ou seja, dt >= 0 e dt <= maxAgeMillisecs.
						
						updateStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Playlist está fresca. Extrai a playlist.
						
						l = loader.getPlaylist(Audio551269_PlaylistManager.this);
						
						// Notifica sucesso na carga.
						
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(l);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return l;
	}
	
	
	private void savePlaylist(Playlist l, String filename)
	{
		if (l != null && filename != null && !"".equals(filename))
		{
			// Salva a playlist em disco.
			
			updateStatus(PlaylistStatus.SAVING);
			
			// Replaces the load loader, so CANCEL now marks this save loader. onDestroy skips it
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(l);
			
			if (loader == null)
			{
				return;
			}
			
			try
			{
				loader.save(Audio551269_PlaylistManager.this, filename);
				
				// Notifica sucesso no salvamento.
				
				updateStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT); 

				// Coloca informações no intent.

				intent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(intent);
				
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
			
		// Reached for a null playlist, a null or empty filename, or an IOException.
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
		
	
	/**
	 * Atualiza o estado do serviço e o grava nas preferências.
	 * @param newStatus Novo estado.
	 */
	private void updateStatus(PlaylistStatus newStatus)
	{	
		// commit() writes synchronously, so getStatus from other components sees the new value at
		// once. The stored value survives the process, so a crash mid-load leaves LOADING.
		status = newStatus;
		
		SharedPreferences prefs = 
			getSharedPreferences("com.pelvevan.vallen.senorita.Audio551269.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			
			if (ed != null)
			{
				ed.putString("STATUS", newStatus.name());
				ed.commit();
			}
		}
	}
	
	
	/**
	 * valueOf throws IllegalArgumentException if the stored name is not a current PlaylistStatus
	 * constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper c)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = 
			c.getSharedPreferences("com.pelvevan.vallen.senorita.Audio551269.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	
	static boolean isExpanding(ContextWrapper c)
	{
		return (getStatus(c) == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus status = getStatus(c); 
		
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
		
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus status = getStatus(c); 
		
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
		
	}
		
	
	
	static Intent  createLoadIntent(Context c, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, c, Audio551269_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so any saved playlist loads.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	

	/** broadcastError
	 * Notifica a ocorrência de um erro.
	 * 
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Broadcasta a notificação.

		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT); 

		// Coloca as informações extras.

		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(errorIntent);
	}
}
