/*
 * Multiplexes game audio over four channels. Each channel is backed either by an Android
 * MediaPlayer prepared asynchronously from an asset under "ogg/", or by a preloaded SoundPool
 * entry when the file is one of four short effects. Per-channel state lives in parallel static
 * arrays guarded by media_lock_. SoundPool entries are keyed by virtual IDs that stay stable when
 * the pool is released and rebuilt. create must run before any other call; pause releases the pool
 * and stops channels, resume reloads the pool, and playback only starts after windowFocusChanged
 * sets soundResumed_. onPrepared replays the volume, start and loop requests made while a player
 * was still preparing.
 */
package jp.co.evmeto.appcore.proxy;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jp.co.evmeto.appcore.MainActivity;
import jp.co.evmeto.appcore.Utils;

public class MediaPlayers
	implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener
{
    private static final String TAG = "appcore/MediaPlayers";

	/**
	 * Number of channels; every per-channel array has this length, so valid channel indices run
	 * from 0 to 3.
	 */
	public static final int MEDIA_CH_MAX = 4;

	/**
	 * Guards the media_* arrays; the SoundPool methods synchronize on pool_lock_ instead.
	 */
	private static Object media_lock_ = new Object();
	private static MediaPlayer [] media_player_;
	private static String[] media_name_;
	private static FileDescriptor [] media_fd_;		
	private static int [] media_used_;
	private static int [] media_start_;
	private static float [] media_volume_;
	private static boolean [] media_loop_;
	private static boolean [] media_error_;
	/**
	 * Holds the SoundPool virtual ID for channels mapped to a preloaded effect, or -1 for a
	 * MediaPlayer channel; every channel method tests this before anything else.
	 */
	private static int [] media_spoolID_;

	private static Object pool_lock_ = new Object();
	private static SoundPool sound_pool_;	
	/**
	 * Next virtual ID to hand out; it only grows, so an ID freed by unloadSoundPool is not handed
	 * out again.
	 */
	private static int sound_pool_virtual_id_counter_;
	/**
	 * Maps virtual ID to entry; pauseSoundPool keeps the map so that resumeSoundPool can reload
	 * the same names under the same IDs.
	 */
	private static HashMap<Integer, SoundPoolID> sound_pool_ids_;
	/**
	 * The stream argument of the loadSoundPool call that built the pool; resumeSoundPool rebuilds
	 * only when this is above 0, and destory resets it to 0.
	 */
	private static int sound_pool_max_;

	private static MainActivity activity_;
	private static Context context_;
	private static Handler handler_;	
	/**
	 * False after create and pause, true once windowFocusChanged sees focus; while false, channel
	 * starts are dropped and SoundPool plays are suppressed.
	 */
	private static boolean soundResumed_;
	
	/**
	 * Links a sound name to its current SoundPool sound_id, which is INVALID after the pool is
	 * released, and to the stream_id of its last play, where 0 means no stream.
	 */
	private static class SoundPoolID
	{
		public static final int INVALID = -1;
		
		public String name;
		public int sound_id;
		public int virtual_id;
		public int stream_id;
	}

	/**
	 * Swaps the .aif, .caf or .m4a extension for .ogg, for example "bgm.m4a" becomes "bgm.ogg";
	 * other names pass unchanged. String.replace swaps every occurrence of the extension text, not
	 * only the suffix.
	 */
	private static String androidSoundFileName(String s)
	{
		String s2 = s;
		if(s.endsWith(".aif"))
		{
			s2 = s2.replace(".aif", ".ogg");
		}
		else if(s.endsWith(".caf"))
		{
			s2 = s2.replace(".caf", ".ogg");
		}
		else if(s.endsWith(".m4a"))
		{
			s2 = s2.replace(".m4a", ".ogg");
		}
		return s2;
	}
	
	public static void prepareMediaPlayer(int ch)
	{
	}

	/**
	 * Allocates one MediaPlayer per channel and the state arrays, then loads the four effects that
	 * createMediaPlayer routes to SoundPool; they get consecutive virtual IDs in the order they
	 * are loaded.
	 */
	public static void create(MainActivity activity)
	{
		activity_ = activity;
		context_ = activity.getApplicationContext();
		handler_ = new Handler();
		
		//media初期化
		media_player_ = new MediaPlayer [MEDIA_CH_MAX];
		for(int i = 0; i < media_player_.length; ++i)
		{
			media_player_[i] = new MediaPlayer();
		}
		media_name_ = new String[MEDIA_CH_MAX];
		media_fd_ = new FileDescriptor [MEDIA_CH_MAX];		// mediaplayerのラッチ用	
		media_used_ = new int [MEDIA_CH_MAX];	// 0:未使用 1:prepare中 2:prepare完了
		media_start_ = new int [MEDIA_CH_MAX];		// 0:null 1:start_pending 2:start_cmd Run
		media_volume_ = new float [MEDIA_CH_MAX];
		media_loop_ = new boolean [MEDIA_CH_MAX];		// 1:loop
		media_error_ = new boolean [MEDIA_CH_MAX];		// 1:error
		media_spoolID_ = new int [MEDIA_CH_MAX];	// sound pool conv ID
	
		//soundpool初期化
		sound_pool_ = null;
		sound_pool_ids_ = null;
		loadSoundPool("se_button65.ogg", 8);		// マスタIDのロード（１つ目のID）	pub
		loadSoundPool("se_attack02.ogg", 8);		// マスタIDのロード（２つ目のID）	bom
		loadSoundPool("se_bomb3.ogg", 8);		// マスタIDのロード（３つ目のID）	het
		loadSoundPool("se_button57.ogg", 8);		// マスタIDのロード（４つ目のID）	oki	

		// Playback stays blocked until windowFocusChanged reports focus.
		soundResumed_ = false;
	}

	/**
	 * Stops every channel, releases all players and drops the arrays and the pool; create must run
	 * again before any channel method is used.
	 */
	public static void destory()
	{
		// MediaPlayer処理停止
		stopAllMedia();
		
		//dealloc media
		for(int i = 0; i < media_player_.length; ++i)
		{
			media_player_[i].release();
		}
		media_player_ = null;
		media_name_ = null;
		media_fd_ = null;
		media_used_ = null;
		media_start_ = null;
		media_volume_ = null;
		media_loop_ = null;
		media_error_ = null;
		media_spoolID_ = null;

		//sound pool処理停止
		if(sound_pool_ != null)
		{			
			sound_pool_.release();
			sound_pool_ = null;
			sound_pool_ids_ = null;
			sound_pool_max_ = 0;
		}
	}

	/**
	 * Releases the SoundPool first, which marks every sound_id INVALID, then stops the channels.
	 * Clearing soundResumed_ makes later starts no-ops until focus returns.
	 */
	public static void pause()
	{
		Utils.trace(TAG, "MPs.pause");
		
		pauseSoundPool();
		
		// MediaPlayer処理停止
		stopAllMedia();
		
		soundResumed_ = false;
	}
	
	/**
	 * Only reloads the SoundPool; MediaPlayer channels are restarted by windowFocusChanged once
	 * focus arrives.
	 */
	public static void resume()
	{
		Utils.trace(TAG, "Mps.resume");
		
		resumeSoundPool();
	}

	public static void windowFocusChanged(boolean hasFocus,final MainActivity context)	
	{
		Utils.trace(TAG, "MPs.windowFocusChanged");
		
		// The flag makes this run once per pause and focus cycle, so repeated focus gains do not
		// restart channels again.
		if(!soundResumed_ && hasFocus)
		{
			soundResumed_ = true;
			
			// MediaPlayer処理再開
			for(int i = 0; i < MEDIA_CH_MAX; ++i)
			{
				Utils.trace(TAG, "media["+i+"] "+media_player_[i]+" "+media_loop_[i]);
				if(media_player_[i] != null && media_used_[i] != 0)
				{
					// Only looping channels are restarted; one-shot sounds stopped by pause stay
					// stopped.
					if(media_loop_[i])
					{
						startMediaPlayer(i);
					}
				}
			}
		}	
	}

	/**
	 * Only channels in use are stopped. The players stay allocated and keep their prepared state,
	 * so a later start can reuse them.
	 */
	public static void stopAllMedia()
	{
		Utils.trace(TAG, "stopAllMedia");

		for(int i = 0; i < MEDIA_CH_MAX; ++i)
		{
			if(media_player_[i] != null && media_used_[i] != 0)
			{
				Utils.trace(TAG, "stopAllMedia:["+i+"] "+media_loop_[i]);				
				stopMediaPlayer(i);
			}
		}
	}

	/**
	 * Takes the first free channel, meaning media_used_ is 0, and returns its index; it returns -1
	 * when all four channels are busy or setup throws. For example, with channels 0 and 1 in use
	 * the call returns 2. This instance becomes the player's listener for completion, preparation
	 * and errors.
	 */
	public int  createMediaPlayer(String filename)
	{
		int id = -1;
		synchronized (media_lock_)
		{
			try
			{
				//未使用中のチャネルを探す
				String ogg = androidSoundFileName(filename);		// 環境内の拡張子を考慮してあだ名→本名 
				int ch = -1;
				for(int i = 0; i < media_used_.length; ++i)
				{
					if(media_used_[i] == 0)
					{
						ch = i;
						break;
					}
				}
				if(ch >= 0)
				{
					// These four names were preloaded in create, so the channel only records the
					// SoundPool virtual ID and needs no player.
					if(ogg.equals("se_button65.ogg")
							|| ogg.equals("se_attack02.ogg")
							|| ogg.equals("se_bomb3.ogg")
							|| ogg.equals("se_button57.ogg")							
							)
					{
						media_used_[ch] = 1;
						media_spoolID_[ch] = searchSoundPool(ogg);
						media_volume_[ch] = -1;
						media_loop_[ch] = false;
					}
					else
					{						
						MediaPlayer mp = media_player_[ch];
						AssetFileDescriptor fd = context_.getAssets().openFd("ogg/"+ogg);
						FileDescriptor file = fd.getFileDescriptor();
						// reset returns a reused player to the idle state, in which setDataSource
						// is allowed.
						mp.reset();
						// The offset and length select this asset's region within the descriptor
						// that openFd returned.
						mp.setDataSource(file, fd.getStartOffset(), fd.getLength());
						fd.close();
						
						mp.setOnCompletionListener(this);
						mp.setOnPreparedListener(this);
						mp.setOnErrorListener(this);

						media_name_[ch] = ogg;
						media_fd_[ch] = file;
						media_used_[ch] = 1;
						media_start_[ch] = 0;
						media_volume_[ch] = -1;
						media_loop_[ch] = false;
						media_error_[ch] = false;
						media_spoolID_[ch] = -1;
						
						// Preparation ends in a callback. Until onPrepared sets media_used_ to 2,
						// start, volume and loop requests are only recorded.
						mp.prepareAsync();
					}
					id = ch;
				}
			}
			catch (IllegalArgumentException e)
			{
				Utils.trace(TAG, "createMediaPlayer fatal error. file:"+filename);
				e.printStackTrace();
			}
			catch (IllegalStateException e)
			{
				Utils.trace(TAG, "createMediaPlayer fatal error. file:"+filename);
				e.printStackTrace();
			} catch (IOException e)
			{
				Utils.trace(TAG, "createMediaPlayer fatal error. file:"+filename);
				e.printStackTrace();
			} catch(Exception e) {
				Utils.trace(TAG, "createMediaPlayer fatal error. file:"+filename);
				e.printStackTrace();
			}
		}
		return id;
	}
	
	/**
	 * A SoundPool-mapped channel is only marked free. A player channel is reset, released and
	 * replaced by a new MediaPlayer, and all its state is cleared so that createMediaPlayer can
	 * take the slot again.
	 */
	public static void releaseMediaPlayer(int ch)
	{
		Utils.trace(TAG, "mp reset :"+ch);
		synchronized (media_lock_)
		{
			if(ch >= 0 && media_player_[ch] != null && media_used_[ch] != 0)
			{
				if(media_spoolID_[ch] != -1)
				{
					media_used_[ch] = 0;
					media_spoolID_[ch] = -1;
					media_volume_[ch] = -1;
					media_loop_[ch] = false;
				}
				else
				{
					MediaPlayer mp = media_player_[ch];
					setVolumeMediaPlayer(ch, 0.0f);					
					Utils.trace(TAG, "reset");
					mp.reset();
					Utils.trace(TAG, "reseted");					
					Utils.trace(TAG, "release");
					mp.release();
					Utils.trace(TAG, "released");										
					media_player_[ch] = null;
					media_player_[ch] = new MediaPlayer();						
					Utils.trace(TAG, "renew");					
	
					media_name_[ch] = null;
					media_fd_[ch] = null;
					media_used_[ch] = 0;
					media_start_[ch] = 0;
					media_volume_[ch] = -1;
					media_loop_[ch] = false;
					media_error_[ch] = false;
					media_spoolID_[ch] = -1;						
				}
			}
		}
	}
	
	/**
	 * Acts by channel state: a SoundPool channel plays once at full volume, a preparing channel
	 * records a pending start that onPrepared replays, and a prepared channel rewinds and starts.
	 * Unused or errored channels are ignored.
	 */
	public static void startMediaPlayer(int ch)
	{
		synchronized (media_lock_)
		{
			if(ch >= 0 && media_used_[ch] != 0 && !media_error_[ch])
			{				
				if(!soundResumed_)
				{
					// Clearing the pending start as well means onPrepared will not start the
					// channel later either.
					media_start_[ch] = 0;	// pending解除
					return;
				}
				if(media_spoolID_[ch] != -1)
				{
					playSoundPool(media_spoolID_[ch], 1.0f, 0);
				}
				else if(media_used_[ch] == 1 )
				{
					if(media_start_ [ch] == 0)
					{
						media_start_[ch] = 1;	// pending
					}
				}
				else if(media_used_[ch] == 2 )
				{
					MediaPlayer mp = media_player_[ch];
					try{
						// Rewinding makes each start play from the beginning, including after
						// stopMediaPlayer paused the player midway.
						mp.seekTo(0);
					}catch (IllegalStateException e){
						e.printStackTrace();
						media_error_[ch] = true;
					}
					try{
						mp.start();
					}catch (IllegalStateException e){
						e.printStackTrace();
						media_error_[ch] = true;
					}
					if(!media_error_[ch])
					{
						media_start_[ch] = 2;		// Run						
						// -1 means no volume was requested; the player gets its full volume back,
						// since stopMediaPlayer set it to 0.
						if(media_volume_[ch] >= 0)
						{
							mp.setVolume(media_volume_[ch],media_volume_[ch]);
						}
						else
						{
							mp.setVolume(1.0f,1.0f);
						}
					}
				}
			}
		}
	}
	
	/**
	 * A prepared player is muted and paused rather than stopped, so startMediaPlayer can seek and
	 * start it again without another prepare.
	 */
	public static void stopMediaPlayer(int ch)
	{
		Utils.trace(TAG, "mp stop :"+ch);
		synchronized (media_lock_)
		{
			if(ch >= 0 && media_used_[ch] != 0 && !media_error_[ch])
			{
				if(media_spoolID_[ch] != -1)
				{
					stopSoundPool(media_spoolID_[ch]);
				}
				else if(media_used_[ch] == 1)
				{
					// Clearing the pending start keeps onPrepared from starting the channel.
					media_start_[ch] = 0;
				}
				else if(media_used_[ch] == 2)
				{
					MediaPlayer mp = media_player_[ch];
					// Volume stays 0 until a later start restores it.
					mp.setVolume(0,0);
					try {
						if(mp.isPlaying())
						{
							mp.pause();
						}
					} catch (IllegalStateException e){
						e.printStackTrace();
						media_error_[ch] = true;
					}
				}
			}
		}
	}

	public static void pauseMediaPlayer(int ch)
	{
		stopMediaPlayer(ch);
	}

	/**
	 * A preparing channel counts as playing when a start is pending; a SoundPool-mapped channel
	 * reports false.
	 */
	public static boolean isPlayingMediaPlayer(int ch)
	{
		boolean ret = false;
		synchronized (media_lock_)
		{
			if(ch >= 0 && media_used_[ch] != 0 && !media_error_[ch])
			{
				if(media_spoolID_[ch] != -1)
				{
					isPlayingSoundPool(media_spoolID_[ch]);
				}
				else if(media_used_[ch] == 1)
				{
					if(media_start_[ch] == 1)
					{
						ret = true;
					}
				}
				else if(media_used_[ch] == 2)
				{
					MediaPlayer mp = media_player_[ch];
					try
					{
						ret = mp.isPlaying();
					} catch (IllegalStateException e){
						e.printStackTrace();
						media_error_[ch] = true;
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * For SoundPool, a loop value of -1 repeats without end and 0 plays once. For a preparing
	 * channel the flag is only stored, and onPrepared applies it.
	 */
	public static void setLoopMediaPlayer(int ch, boolean flag)
	{
		synchronized (media_lock_)
		{
			if(ch >= 0 && media_used_[ch] != 0 && !media_error_[ch])
			{				
				if(media_spoolID_[ch] != -1)
				{
					int f = 0;
					if(flag)
					{
						f = -1;
					}
					setLoopSoundPool(media_spoolID_[ch], f);
				}
				else if(media_used_[ch] == 1)
				{
					media_loop_[ch] = flag;					
				}
				else if(media_used_[ch] == 2)
				{
					MediaPlayer mp = media_player_[ch];
					mp.setLooping(flag);
					media_loop_[ch] = flag;
				}
			}
		}
	}
	
	/**
	 * For a preparing channel the value is only stored; onPrepared applies it, and
	 * startMediaPlayer reapplies it on every start.
	 */
	public static void setVolumeMediaPlayer(int ch, float v)
	{
		synchronized (media_lock_)
		{
			if(ch >= 0 && media_used_[ch] != 0 && !media_error_[ch])
			{
				if(media_spoolID_[ch] != -1)
				{
					setVolumeSoundPool(media_spoolID_[ch], v);
				}
				else if(media_used_[ch] == 1)
				{
					media_volume_[ch] = v;
				}
				else if(media_used_[ch] == 2)
				{
					MediaPlayer mp = media_player_[ch];
					mp.setVolume(v,v);
					media_volume_[ch] = v;
				}
			}
		}		
	}

	public void onCompletion(MediaPlayer mp)
	{
	}

	/**
	 * Finds the channel by comparing player references and marks it prepared. After leaving the
	 * lock, it replays the stored volume, then any pending start, then the loop flag.
	 */
	public void onPrepared(MediaPlayer mp)
	{
		int ch = -1;
		synchronized (media_lock_)
		{
			ch = 0;
			while(ch < media_player_.length)
			{
				if(media_player_[ch] == mp)
				{
					break;
				}
				ch++;
			}
			if(ch < media_player_.length)
			{
				if(media_used_[ch] == 1)
				{
					media_used_[ch] = 2;
				}
				else
				{
					Utils.trace(TAG, "onPrerared: _used_ state illigal :"+ch+":"+media_used_[ch]);				
				}
			}
			else
			{
				Utils.trace(TAG, "onPrerared:not found id");									
			}
		}
		// When no player matched, ch equals the array length and this check skips the replay.
		if(ch < media_player_.length && media_used_[ch] == 2)
		{
			if(media_volume_[ch] >= 0)
			{
				setVolumeMediaPlayer(ch, media_volume_[ch]);
			}
			if(media_start_[ch] == 1)
			{
				startMediaPlayer(ch);
			}
			if(media_loop_[ch])
			{
				setLoopMediaPlayer(ch, true);
			}
		}
	}

	/**
	 * Marks the channel errored, so every channel method ignores it until releaseMediaPlayer
	 * clears the flag. Returning false makes MediaPlayer also call the completion listener.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		int ch = -1;
		synchronized (media_lock_)
		{
			ch = 0;
			while(ch < media_player_.length)
			{
				if(media_player_[ch] == mp)
				{
					break;
				}
				ch++;
			}
			if(ch < media_player_.length)
			{
				media_error_[ch] = true;
	            if(what == MediaPlayer.MEDIA_ERROR_SERVER_DIED)
	            {
	    			Utils.trace(TAG, "onError:MEDIA_ERROR_SERVER_DIED :"+ch+":"+what);
	            }
	            else
	            {
	    			Utils.trace(TAG, "onError:MEDIA_ERROR_UNKNOWN :"+ch+":"+what);	            	
	            }
			}
			else
			{
				Utils.trace(TAG, "onError:not found id :"+what);							
			}
		}
		return false;
	}
	
	/**
	 * Scans the entries by name and returns the virtual ID, or -1 when the name is unknown. It
	 * also resets the entry's stream_id to 0, so later stop, volume and loop calls ignore any
	 * earlier stream.
	 */
	public static int searchSoundPool(String name)
	{
		SoundPoolID pool_id = null;
		for(Map.Entry<Integer, SoundPoolID> entry : sound_pool_ids_.entrySet())
		{
			if(name.equals(entry.getValue().name))
			{
				pool_id = entry.getValue();
				pool_id.stream_id = 0;
				break;
			}
		}
		if(pool_id != null)
		{
			return pool_id.virtual_id;
		}
		return -1;
	}
	
	// 1.ロードしてから登録済みかを調べる
	// 2.登録済みならsound IDを差し替え、未登録なら仮想IDを振って登録
	public static int loadSoundPool(String name, int stream)
	{
		// The first call builds a pool of at most 10 simultaneous streams. The stream argument
		// only sizes the ID map and is kept in sound_pool_max_ for resumeSoundPool.
		if(sound_pool_ == null)
		{
			AudioAttributes.Builder abuilder = new AudioAttributes.Builder();
			abuilder.setUsage(AudioAttributes.USAGE_GAME);
			abuilder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
			AudioAttributes attributes = abuilder.build();

			//streamはこの程度
			sound_pool_ = new SoundPool.Builder().setAudioAttributes(attributes).setMaxStreams(10).build();
			sound_pool_max_ = stream;

			if(sound_pool_ids_ == null)
			{
				sound_pool_ids_ = new HashMap<Integer,SoundPoolID>(stream, 1);
			}
		}
		
		int sound_id = SoundPoolID.INVALID;
		AssetFileDescriptor fd;
		try
		{
			String ogg = androidSoundFileName(name);
			fd = context_.getAssets().openFd("ogg/"+ogg);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// When the asset cannot be opened, -1 is returned and nothing is registered.
			return sound_id;
		}
		sound_id = sound_pool_.load(fd, 1);
		try
		{
			fd.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		Utils.trace(TAG, "loadSoundPool:"+name+",id="+sound_id);

		SoundPoolID pool_id = null;
		// Reloading a known name keeps its virtual ID and only swaps in the new sound_id;
		// resumeSoundPool relies on this so that the IDs held by channels stay valid.
		for(Map.Entry<Integer, SoundPoolID> entry : sound_pool_ids_.entrySet())
		{
			if(name.equals(entry.getValue().name))
			{
				pool_id = entry.getValue();
				pool_id.sound_id = sound_id;
				pool_id.stream_id = 0;
				break;
			}
		}
		if(pool_id == null)
		{
			pool_id = new SoundPoolID();
			pool_id.name = name;
			pool_id.virtual_id = sound_pool_virtual_id_counter_;
			pool_id.sound_id = sound_id;
			pool_id.stream_id = 0;
			sound_pool_virtual_id_counter_++;
			sound_pool_ids_.put(pool_id.virtual_id, pool_id);
		}

		return pool_id.virtual_id ;
	}
	/**
	 * Stops the entry's previous stream first, so each name has at most one stream at a time.
	 * While soundResumed_ is false it only stops and does not play. A loop value of 0 plays once.
	 */
	public static void playSoundPool(int spid, float volume, int loop)	
	{
		synchronized (pool_lock_)
		{
			if(sound_pool_ids_ == null)
			{
				return;
			}
			SoundPoolID pool_id = sound_pool_ids_.get(spid);
			if(pool_id == null || pool_id.sound_id == SoundPoolID.INVALID)
			{
				return;
			}
			if(pool_id.stream_id != 0)
			{
				sound_pool_.stop(pool_id.stream_id);
			}
			if(!soundResumed_)
			{
				return;
			}
			pool_id.stream_id = sound_pool_.play(pool_id.sound_id, volume, volume, 1, loop, 1.0f);
		}
	}
	public static boolean isPlayingSoundPool(int spid)	
	{
		// 常に再生中でないと返す
		return false;
	}
	/**
	 * Has no effect for an unknown ID, an entry whose sound was released, or an entry that has no
	 * stream yet.
	 */
	public static void stopSoundPool(int spid)	
	{
		synchronized (pool_lock_)
		{
			if(sound_pool_ids_ == null)
			{
				return;
			}
			SoundPoolID pool_id = sound_pool_ids_.get(spid);
			if(pool_id == null || pool_id.sound_id == SoundPoolID.INVALID)
			{
				return;
			}
			if(pool_id.stream_id != 0)
			{
				sound_pool_.stop(pool_id.stream_id);
			}
		}
	}

	/**
	 * Affects only a stream already started by playSoundPool; a volume set before the first play
	 * is not stored.
	 */
	public static void setVolumeSoundPool(int spid, float volume)
	{
		synchronized (pool_lock_)
		{
			if(sound_pool_ids_ == null)
			{
				return;
			}
			SoundPoolID pool_id = sound_pool_ids_.get(spid);
			if(pool_id == null || pool_id.sound_id == SoundPoolID.INVALID)
			{
				return;
			}
			if(pool_id.stream_id == 0)
			{
				return;
			}
			sound_pool_.setVolume(pool_id.stream_id, volume, volume);
		}
	}

	public static void setLoopSoundPool(int spid, int loop)
	{
		synchronized (pool_lock_)
		{
			if(sound_pool_ids_ == null)
			{
				return;
			}
			SoundPoolID pool_id = sound_pool_ids_.get(spid);
			if(pool_id == null || pool_id.sound_id == SoundPoolID.INVALID)
			{
				return;
			}
			if(pool_id.stream_id == 0)
			{
				return;
			}
			sound_pool_.setLoop(pool_id.stream_id, loop);
		}
	}
	/**
	 * Removes the entry even when its sound is invalid, so the virtual ID can no longer be played
	 * and resumeSoundPool will not reload it.
	 */
	public static void unloadSoundPool(int spid)
	{
		synchronized (pool_lock_)
		{
			if(sound_pool_ids_ == null)
			{
				return;
			}
			SoundPoolID pool_id = sound_pool_ids_.get(spid);
			sound_pool_ids_.remove(spid);
			if(pool_id == null || pool_id.sound_id == SoundPoolID.INVALID)
			{
				return;
			}
			sound_pool_.unload(pool_id.sound_id);
		}
	}
	
	/**
	 * Marks every entry INVALID so that play, stop, volume and loop calls return early while no
	 * pool exists, then releases the pool; the name map is kept.
	 */
	private static void pauseSoundPool()
	{
		Utils.trace(TAG, "pauseSoundPool()");		
		if(sound_pool_ == null) return;
		
		for(Map.Entry<Integer, SoundPoolID> entry : sound_pool_ids_.entrySet())
		{
			entry.getValue().sound_id = SoundPoolID.INVALID;
		}
		//SoundPoolを破棄
		sound_pool_.release();
		sound_pool_ = null;
	}		
	/**
	 * Rebuilds only when a pool was built before and has since been released. Each reload finds
	 * its name in the map and so keeps its virtual ID.
	 */
	private static void resumeSoundPool()
	{
		Utils.trace(TAG, "resumeSoundPool()");				
		//loadSoundPoolで復帰＞POOLからIDをぐるっと回して再登録。
		if(sound_pool_ == null)
		{
			if(sound_pool_max_ > 0)
			{
				if(sound_pool_ids_ != null)
				{
					for(Map.Entry<Integer, SoundPoolID> entry : sound_pool_ids_.entrySet())
					{
						loadSoundPool(entry.getValue().name, sound_pool_max_);						
					}
				}
			}
		}
	}	
}
