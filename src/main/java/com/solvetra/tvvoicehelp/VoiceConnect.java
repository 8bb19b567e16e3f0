/*
 * Holds integer codes for voice handling: one set names the event kinds the JS side can take over
 * from the native side, the other names voice events. The two sets overlap on values 1 to 4, so a
 * bare number means nothing until you know which set it came from.
 */
package com.solvetra.tvvoicehelp;

public final class VoiceConnect {

	private VoiceConnect() {}

	/**
	 * A single shared instance of an empty holder class; it adds no constants of its own.
	 */
	public static final Companion Companion = new Companion();
	
	// JS侧接管原生侧语音事件类型
	public final static int VOICE_INTERCEPT_ASR = 1;
	public final static int VOICE_INTERCEPT_NLP = 2;
	public final static int VOICE_INTERCEPT_TTS = 3;
	public final static int VOICE_INTERCEPT_MIC_EVENT = 4;
	
	public final static int VOICE_EVENT_ASR = 1; // 语音识别
	public final static int VOICE_EVENT_NLP = 2; // NLP识别
	/**
	 * Event codes run 1 to 10 without gaps, so a new event should take the next free value.
	 */
	public final static int VOICE_EVENT_TTS = 3;
	public final static int VOICE_EVENT_QUERY = 4;// nlp搜索
	public final static int VOICE_EVENT_TTS_START = 5;
	public final static int VOICE_EVENT_TTS_END = 6;
	public final static int VOICE_EVENT_VOICE_KEY_DOWN = 7; // 语音键按下事件
	public final static int VOICE_EVENT_VOICE_KEY_UP = 8; // 语音键放开事件
	public final static int VOICE_EVENT_TTS_SPEAK_PROGRESS = 9; // tts播放进度
	public final static int VOICE_EVENT_TTS_GET_PARAMS = 10; // tts 获取 TTS 播放参数
	
	public static final class Companion {
		private Companion() {}
	}

}
