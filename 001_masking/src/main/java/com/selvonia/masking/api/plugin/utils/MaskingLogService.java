package com.selvonia.masking.api.plugin.utils;

import com.selvonia.masking.api.provider.LogService;

import java.nio.charset.Charset;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.MessageFormat;

public class MaskingLogService implements LogService {
  private MaskingRateLimiter rateLimiter;
  private LogService logService;
  private int numOfSkippedMsgs;

  /*
  This class implements the LogService interface, and is a wrapper for LogService implementations.
  This class implements a rate-limiter for logging. The rate-limiter is a token bucket algorithm.
  For a message to be sent to the underlying LogService implementation, the message's length must not exceed
  the number of "permits" a rate-limiter has. If not enough permits are available, then the message is skipped.
  */
  public MaskingLogService(LogService logService, int bytesPerSecond) {
    // The assert only runs when assertions are enabled; otherwise a wrapped MaskingLogService is
    // accepted and rate-limits twice.
    assert ((logService instanceof MaskingLogService) == false); //dont wrap wrapped loggers
    this.logService = logService;
    // Zero or a negative rate disables limiting entirely: every message is passed through.
    this.rateLimiter = (bytesPerSecond > 0) ? new MaskingRateLimiter(bytesPerSecond) : null;
  }

  public MaskingLogService(MaskingLogServiceConfig maskingLogServiceConfig) {
    this(maskingLogServiceConfig.logService, maskingLogServiceConfig.logRate);
  }

  @Override
  public void info(String msg, Object... params) {
    log(Level.INFO, msg, params);
  }

  @Override
  public void debug(String msg, Object... params) {
    log(Level.DEBUG, msg, params);
  }

  @Override
  public void warn(String msg, Object... params) {
    log(Level.WARNING, msg, params);
  }

  @Override
  public void error(String msg, Object... params) {
    log(Level.ERROR, msg, params);
  }

  private void log(Level level, String msg, Object... params) {
    String message;
    if (params.length > 0) {
      // MessageFormat treats single quotes as escapes and {n} as placeholders, so a message with
      // params can differ from the raw text.
      message = MessageFormat.format(msg, params);
    } else {
      message = msg;
    }

    // message length in bytes of the default charset
    int messageLen = message.getBytes(Charset.defaultCharset()).length;

    // check to see if message can be logged based on rate-limiter
    if (rateLimiter != null && !rateLimiter.tryAcquire(messageLen)) {
      // Counted without synchronization; concurrent callers may lose increments, so the reported
      // skip count can be low.
      numOfSkippedMsgs++;
      return;
    }


    // log with the privileges of this class rather than those of the calling plugin
    AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
      // The skip notice goes out at the level of the next message that gets through, not the level
      // of the skipped ones.
      if (numOfSkippedMsgs > 0) {
        logMessage(level,numOfSkippedMsgs + " log messages were skipped due to rate limiting");
        numOfSkippedMsgs = 0; //reset skipped messages
      }
      // Embedded NUL characters are replaced before the text reaches the underlying logger.
      logMessage(level, message.replace("\0", "undefined"));

      return null;
    });
  }

  private void logMessage(Level level, String msg) {
    switch (level) {
      case ERROR:
        logService.error(msg);
        break;
      case WARNING:
        logService.warn(msg);
        break;
      case DEBUG:
        logService.debug(msg);
        break;
      default:
        logService.info(msg);
    }
  }

  /**
   * Token bucket holding up to four seconds of budget, so short bursts pass and sustained output
   * is capped at the rate.
   */
  private static class MaskingRateLimiter {
    long permitsAvailable;
    long bytesPerMilliSec;
    long lastRecordedTimeStamp;

    private final long bucketSize;

    MaskingRateLimiter(long permitsPerSecond) {
      // For 1000 bytes/s the bucket holds 4000 bytes and starts full.
      this.bucketSize = 4 * permitsPerSecond;
      // Integer division: any rate under 1000 refills at 1 byte per ms, i.e. 1000 bytes/s, faster
      // than asked; 2500 gives 2.
      bytesPerMilliSec = permitsPerSecond / 1000;
      if (bytesPerMilliSec < 1) {
        bytesPerMilliSec =1;
      }
      permitsAvailable = bucketSize;
      lastRecordedTimeStamp = System.currentTimeMillis();

    }

    public synchronized boolean tryAcquire(long bytesRequired) {
      //calculate the number of permits available
      long currentTimeStampMilliSecs = System.currentTimeMillis();
      long milliSecsPassedSinceLastLog = currentTimeStampMilliSecs - lastRecordedTimeStamp;
      // If the wall clock steps backwards the elapsed time is negative and permits drop, possibly
      // below zero.
      permitsAvailable += milliSecsPassedSinceLastLog * bytesPerMilliSec;

      permitsAvailable = (permitsAvailable > bucketSize) ? bucketSize : permitsAvailable;
      lastRecordedTimeStamp = currentTimeStampMilliSecs;

      // A message longer than bucketSize can never be logged, however long the caller waits.
      if (bytesRequired > permitsAvailable) {
        return false;
      } else {
        permitsAvailable -= bytesRequired;
        return true;
      }
    }

  }

  private enum Level {
    INFO, DEBUG, WARNING, ERROR
  }

  public static final class MaskingLogServiceConfig {
    private final LogService logService;
    private final int logRate;
    public MaskingLogServiceConfig(LogService logService, int logRate) {
      this.logService = logService;
      this.logRate = logRate;
    }
  }
}
