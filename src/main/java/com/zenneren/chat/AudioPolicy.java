/*
 * Decides which stream URLs each playback kind may open and clamps volumes to 0..1.
 */
package com.zenneren.chat;

import java.net.URI;
import java.util.Locale;

final class AudioPolicy { static final int MAX_MIX = 64; private final UrlPolicy site;
  AudioPolicy(String home){site=new UrlPolicy(home);} boolean allows(String kind,String url){if(url==null||url.length()>2048||url.matches(".*[\\x00-\\x20\\x7f].*"))return false;try{URI u=URI.create(url);String host=u.getHost()==null?"":u.getHost().toLowerCase(Locale.ROOT);if(!"https".equals(u.getScheme())||host.isEmpty()||u.getRawUserInfo()!=null||u.getFragment()!=null)return false;if("relax".equals(kind))return site.isInternal(url)&&u.getRawQuery()==null&&u.getRawPath().matches("/assets/audio/relax/[a-zA-Z0-9][a-zA-Z0-9_-]*\\.mp3");if(!"radio".equals(kind))return false;for(String blocked:new String[]{"youtube.com","youtu.be","youtube-nocookie.com","googlevideo.com"})if(host.equals(blocked)||host.endsWith("."+blocked))return false;return true;}catch(IllegalArgumentException bad){return false;}}
  /**
   * NaN or infinity gives 0; 1.5 gives 1.
   */
  static float volume(double value){return Double.isFinite(value)?(float)Math.max(0,Math.min(1,value)):0;}}
