/*
 * Sends server actions as URL fetches and queues them in userInfo storage when they cannot go out
 * now. The queue is replayed later, one entry at a time. Response handlers are registered per
 * action type before use. act and sendOfflineAction share pendingActionsCount, which starts from
 * the stored queue size.
 */
package com.pelritro.wrapper

import org.jetbrains.anko.doAsync
import java.util.Timer
import kotlin.concurrent.schedule

object ServerActions {
	val actionTypes = HashMap <String, (Int,String)->Unit>()
	val nop = { n: Int, s: String -> Unit}
	var pendingActionsCount: Int = userInfo.readURLActionsCount()

	init {
		log("ServerActions: init pendingActions ${pendingActionsCount}")
	}
	fun registerServerAction(actionType: String, responseHandler: ((Int, String) -> Unit)?) {
		actionTypes[actionType] = responseHandler ?: nop
	}

	fun act(actionType: String, sURL: String, ignoreIfOffline: Boolean) {
		// While anything is queued, new actions join the queue behind it rather than being
		// fetched, and ignoreIfOffline actions are dropped.
		if (pendingActionsCount > 0) {
			if (!ignoreIfOffline) {
				userInfo.saveURLAction(actionType, sURL)
				pendingActionsCount++
				print("saved and pending now " + pendingActionsCount)
			}
			return
		}
		if (!appStateMachine.nwReachable && !ignoreIfOffline) {
			userInfo.saveURLAction(actionType, sURL)
			pendingActionsCount++
			print("saved and pending now " + pendingActionsCount)
			return
		}
		httpHelper.fetchURLSimple(
			sURL, { n, s -> 
				(actionTypes[actionType] ?: nop)(n, s) }, { 
				userInfo.saveURLAction(actionType, sURL)
				pendingActionsCount++
			}
		)
	} // act

	var sending = false
	/**
	 * Replays the oldest queued action. On success it deletes the entry and recurses on a
	 * background thread. On failure it retries after 5000 ms, but only in the home or homeLoading
	 * state. The sending flag keeps calls from overlapping.
	 */
	fun sendOfflineAction() {
		if (sending) return
		sending = true
		val tuple = userInfo.readFirstURLAction()
		if (tuple != null) {
			val (key, actionType, sURL) = tuple
			if (appStateMachine.nwReachable) {
				httpHelper.fetchURLSimple(sURL, {n, s->
					userInfo.deleteURLActionByNumber(key)
					pendingActionsCount--
					sending = false
					doAsync {
						sendOfflineAction()
					}
				}, {
					if (appStateMachine.state == AppState.home || appStateMachine.state == AppState.homeLoading) {
						Timer("SendSavedServerAction", false).schedule(5000) {
							sendOfflineAction()
						}
					}
					sending = false
				})
			} else sending = false
		} else sending = false
	} // sendOfflineAction

} // ServerActions
