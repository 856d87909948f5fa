/*
 * Launches the game and plays a video ad through each ad stub, which reports a fully watched view
 * at once. Each test then checks that native code got exactly one command, "1 ".
 */
package com.torritro.miniheroes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class VideoAdsTest extends GameRun {
	@Test
	public void fullyWatchedVungleAdIsRewarded() {
		launch(null);
		assertTrue(MiniHeroesMainActivity.enableShowVideoAds());
		MiniHeroesMainActivity.showVideoAds();
		assertEquals(Arrays.asList("1 "), nativeCommands());
	}

	@Test
	public void completedUnityAdIsRewarded() {
		launch(null);
		assertTrue(MiniHeroesMainActivity.enableShowUnityAds());
		MiniHeroesMainActivity.showUnityAds();
		assertEquals(Arrays.asList("1 "), nativeCommands());
	}
}
