/*
 * Bundles an audio file with the metadata and lyrics read from it, a list button bound to it, and
 * a flag marking it temporary.
 */
package melodia.player;

import java.io.File;

import melodia.player.gui.SongButton;

public class Song{
	private SongButton button;
	private SongMetadata metadata;
	private Lyrics lyrics;
	private File file;
	private boolean temporary;
	
	public Song(File file, boolean temp){
		this.file = file;
		this.temporary = temp;
		metadata = new SongMetadata(file);
		lyrics = Lyrics.findLyricsFromSongFile(file);
		button = new SongButton(this);
	}
	/**
	 * Songs created this way are never temporary.
	 */
	public Song(File file){
		this(file, false);
	}
	
	public SongMetadata getMetadata(){
		return metadata;
	}
	public Lyrics getLyrics(){
		return lyrics;
	}
	public File getFile(){
		return file;
	}
	public SongButton getButton(){
		return button;
	}
	public boolean isTemporary(){
		return temporary;
	}
}
