/*
 * Watches for controller heartbeats and freezes every active module when none arrive for a
 * configured time, then reactivates them when one arrives again. loadCompleted clamps the
 * settings, starts a FrozenTimer and registers three callbacks on the heartbeat notifier: one that
 * resets the countdown when a heartbeat is read, one that advances it, and one that sends this
 * agent's status. The callbacks share frozenTimer, hasFrozen and alreadyFrozenList, and the read
 * and countdown callbacks lock on frozenTimer. Two commands also set quota limits and report quota
 * counters, and unloading stops both timers.
 */
package com.garsadex.lrasp.module.mgr;

import com.fasterxml.jackson.databind.JsonNode;
import com.garsadex.lrasp.api.ApplicationModel;
import com.garsadex.lrasp.api.GlobalRaspStatus;
import com.garsadex.lrasp.api.Information;
import com.garsadex.lrasp.api.Module;
import com.garsadex.lrasp.api.ModuleException;
import com.garsadex.lrasp.api.ModuleLifecycleAdapter;
import com.garsadex.lrasp.api.ModuleUtils;
import com.garsadex.lrasp.api.PlatformUtils;
import com.garsadex.lrasp.api.Resource;
import com.garsadex.lrasp.api.annotation.Command;
import com.garsadex.lrasp.api.listener.ext.QuotasCounter;
import com.garsadex.lrasp.api.listener.ext.QuotasCounterManager;
import com.garsadex.lrasp.api.resource.ConfigInfo;
import com.garsadex.lrasp.api.resource.ModuleManager;
import com.garsadex.lrasp.worker.api.Message;
import com.garsadex.lrasp.worker.api.annotion.NResource;
import com.garsadex.lrasp.worker.api.channel.GlobalCallback;
import com.garsadex.lrasp.worker.api.channel.ReadChannelCallback;
import com.garsadex.lrasp.worker.api.notifier.Notifier;
import com.garsadex.lrasp.worker.api.util.JsonUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Information(id = "monitor", version = "2.0.0", author = "DevTeam")
public class Monitor extends ModuleLifecycleAdapter implements Module {
	private final Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Ids that resume must leave inactive: modules found already inactive at an automatic freeze,
	 * plus ids named by a "frozen" command. It is cleared after every resume.
	 */
	private final List<String> alreadyFrozenList = new ArrayList<String>(5);
	private FrozenTimer frozenTimer;
	/**
	 * Set once the countdown expires and the modules are frozen, and cleared by the next
	 * controller heartbeat. The status heartbeat also reports it as is_frozen.
	 */
	private boolean hasFrozen = false;

	private final long bootTime = System.currentTimeMillis();

	@Resource
	private ConfigInfo config;
	@Resource
	private ModuleManager moduleManager;
	@NResource(id = "zmq", type = Message.MESSAGE_TYPE.HEARTBEAT_MESSAGE)
	private Notifier heartbeatNotifier;
	@Override
	public void loadCompleted() {
		// Defaults are a 30 minute freeze timeout and a 10 second watchdog step, both in
		// milliseconds.
		int timer = config.getIntValueWithDefault("monitor.timer", 30 * 60 * 1000);
		int watchdog_interval = config.getIntValueWithDefault("zmq.watchdog_interval", 10000);

		if (watchdog_interval < 1000) watchdog_interval = 1000;
		else if (watchdog_interval > 600000) watchdog_interval = 600000;

		// The timeout is clamped to between 10 seconds and 1 hour. If the step is not shorter than
		// the timeout, the timeout becomes ten steps. For example, a step of 600000 with a timeout
		// of 300000 gives 6000000, which is above the one-hour cap.
		timer = (timer < 10000) ? 10000 : (timer > 3600000) ? 3600000 : timer;
		timer = (watchdog_interval >= timer) ? watchdog_interval * 10 : timer;

		// check adds one step per call. With a timeout of 1800000 and a step of 10000, checkTime
		// reaches the timeout after 180 calls without a reset, and the 181st call freezes the
		// modules.
		frozenTimer = new FrozenTimer(timer, watchdog_interval);
		frozenTimer.start();

		// Every message resets the countdown. Only after an automatic freeze does a message also
		// decide whether to resume and then restart the countdown.
		heartbeatNotifier.addReadCallback("controller-heartbeat", new ReadChannelCallback<JsonNode>() {
			@SuppressWarnings({ "rawtypes", "unchecked" })
			@Override
			public void onRead(Message<JsonNode> msg) throws Throwable {
				// This lock is the same monitor that FrozenTimer's synchronized methods use, so
				// the nested reset and start calls re-enter it, and check cannot run midway
				// through this block.
				synchronized (frozenTimer) {
					frozenTimer.reset();
					if (hasFrozen) {
						hasFrozen = false;
						boolean is_frozen_all = false;

						// A "frozen" command adds its parameter ids to the modules kept frozen. A
						// "frozenAll" command skips resuming altogether. Any other message resumes
						// every module not in alreadyFrozenList.
						if (msg.getMessageType() == Message.MESSAGE_TYPE.COMMAND_MESSAGE) {
							JsonNode data = msg.getData();
							JsonNode command = data.get("command");
							if (null != command) {
								if (command.asText().equals("frozen")) {
									List<String> idList = JsonUtils.getValueWithDefault(data, "parameter", List.class,
											new ArrayList<String>());
									alreadyFrozenList.addAll(idList);
								} else if (command.asText().equals("frozenAll")) {
									is_frozen_all = true;
								}
							}
						}

						if (!is_frozen_all) {
							resume();
						}
						// Clearing the list here means the next freeze records inactive modules
						// afresh. Restarting the countdown re-arms the automatic freeze.
						alreadyFrozenList.clear();
						frozenTimer.start();
					}
				}
			}
		});
		heartbeatNotifier.addGlobalCallback("A-frozen_runner", new GlobalCallback() {
			@Override
			public void run() {
				synchronized (frozenTimer) {
					frozenTimer.check();
				}
			}
		});

		heartbeatNotifier.addGlobalCallback("A-heartbeat", new GlobalCallback() {
			// These fields persist across runs of this callback. Most values are captured once,
			// and workPath and appType are filled in lazily.
			private boolean hasAgentId = false;
			private final AgentIdGetter agentIdGetter = new AgentIdGetter(config.getValueWithDefault("agent_id", null));
			private final String containerId = PlatformUtils.getDockerIdString();
			private String workPath = "";
			private final String hostname = System.getenv("HOSTNAME");
			private final String cmdLine = ApplicationModel.getAppCmd();
			private boolean initialized = false;
			private final int deployType = ApplicationModel.getLaunchMode().ordinal();
			private String appType = "";
			// While the server name stays empty, the counter goes 3 to 2 and then to 1, and those
			// two runs return without sending. The run that reaches 0 sends with an empty
			// app_type, and each later run sends as well while it keeps asking for the name.
			private int tryGetAppTypeTimes = 3;

			private void heartBeat(Notifier notifier) {
				Map<String, Object> dataMap = new HashMap<String, Object>();
				Message<Map<String, Object>> msg = notifier.createMessage();

				// Once true, this latches and is not queried again.
				if (!initialized) {
					initialized = GlobalRaspStatus.isLoadUserModuleInitDone();
				}

				if (appType.length() == 0) {
					appType = ApplicationModel.getServerName();
					if (appType.length() == 0) {
						if (--tryGetAppTypeTimes > 0) {
							return;
						}
					}
				}

				dataMap.put("initialized", initialized);
				dataMap.put("is_alive", true);
				dataMap.put("container_id", containerId);
				dataMap.put("cmdline", cmdLine);
				if (workPath.length() == 0) {
					String containerLocation = ApplicationModel.getApplicationInfo().get("containerLocation");
					if (null != containerLocation) {
						workPath = containerLocation;
					}
				}
				dataMap.put("work_path", workPath);
				dataMap.put("hostname", hostname);

				int total = 0;
				int frozen = 0;

				// A module whose activation query throws is still counted in total_module but not
				// in frozen_module.
				Collection<Module> modules = moduleManager.list();
				for (Module module : modules) {
					Information info = module.getClass().getAnnotation(Information.class);
					try {
						if (!moduleManager.isActivated(info.id()))
							frozen++;
					} catch (ModuleException e) {
						logger.warn("error when query module. module-id={}", info.id(), e);
					}
					total++;
				}

				dataMap.put("is_frozen", hasFrozen);
				dataMap.put("total_module", total);
				dataMap.put("frozen_module", frozen);
				dataMap.put("boot_time", bootTime);
				dataMap.put("deploy_type", deployType);
				dataMap.put("app_type", appType);

				msg.setData(dataMap);
				notifier.write(msg);
			}

			@Override
			public void run() {
				// No heartbeat is sent until global init is done and an agent id has been
				// generated. Once the id is set it is not generated again.
				if (!hasAgentId) {
					if (!GlobalRaspStatus.isInitDone()) {
						return;
					}
					if (!agentIdGetter.generateAgentIdProc())
						return;
					String agentId = agentIdGetter.getAgentId();
					ApplicationModel.setAgentId(agentId);
					hasAgentId = true;
				}
				heartBeat(heartbeatNotifier);
			}
		});

		// This quota timer runs until onJarUnLoadCompleted stops it.
		QuotasCounterManager.startNewTimer();
	}

	@Override
	public void onUnload() throws Throwable {
		onJarUnLoadCompleted();
	}

	/**
	 * Freezes all modules once no controller heartbeat has reset it for the configured time.
	 */
	class FrozenTimer {
		private boolean enable;
		private final int timer;
		/**
		 * Milliseconds counted since the last reset, always advanced by a whole number of interval
		 * steps.
		 */
		private int checkTime;
		private final int interval;

		public FrozenTimer(int timer, int interval) {
			this.timer = timer;
			this.checkTime = 0;
			this.enable = false;
			this.interval = interval;
		}

		public synchronized void start() {
			enable = true;
		}

		public synchronized void reset() {
			checkTime = 0;
		}

		public synchronized void stop() {
			enable = false;
		}

		/**
		 * Does nothing while disabled. After freezing it disables itself, so the modules are
		 * frozen once per outage until the read callback calls start again.
		 */
		public synchronized void check() {
			if (enable) {
				if (checkTime >= timer) {
					logger.info("auto frozen modules");
					frozenAllModules();
					hasFrozen = true;
					enable = false;
				} else {
					checkTime += interval;
				}
			}
		}
	}

	/**
	 * Stops the freeze countdown and the quota timer that loadCompleted started.
	 */
	public void onJarUnLoadCompleted() {
		frozenTimer.stop();
		QuotasCounterManager.stopTimer();
	}

	/**
	 * Modules that are already inactive are recorded instead of frozen, so resume leaves them
	 * inactive. A failure on one module is logged and the loop continues.
	 */
	private void frozenAllModules() {
		Collection<Module> moduleList = moduleManager.list();
		for (Module module : moduleList) {
			String uniqueId = ModuleUtils.getUniqueIdFromModule(module);
			try {
				if (!moduleManager.isActivated(uniqueId)) {
					alreadyFrozenList.add(uniqueId);
					logger.info("{} was already frozen, ignoring", uniqueId);
				} else {
					moduleManager.frozen(uniqueId);
				}
			} catch (ModuleException me) {
				logger.warn("error when frozen module. module-id={}", uniqueId, me);
			}
		}
	}

	/**
	 * Activates every inactive module not listed in alreadyFrozenList. A module that is already
	 * active is only logged.
	 */
	private void resume() {
		Collection<Module> moduleList = moduleManager.list();
		for (Module module : moduleList) {
			String uniqueId = ModuleUtils.getUniqueIdFromModule(module);
			try {
				if (!this.alreadyFrozenList.contains(uniqueId)) {
					if (moduleManager.isActivated(uniqueId)) {
						logger.info("{} was already active, ignoring", uniqueId);
					} else {
						moduleManager.active(uniqueId);
					}
				}
			} catch (ModuleException me) {
				logger.warn("error when active module. module-id={}", uniqueId, me);
			}
		}
	}

	/**
	 * Builds moduleId, maxCount and one entry per quota key, with the key turned into a string;
	 * for example, key 3 with count 7 gives "3" mapped to 7. With no counter, or no quota map,
	 * only the first two entries appear.
	 */
	private Map<String, Object> getQuotasDetail(String moduleId) {
		QuotasCounter counter = QuotasCounterManager.getQuotasCounter(moduleId);
		Map<String, Object> quotasData = new HashMap<String, Object>();
		quotasData.put("moduleId", moduleId);
		quotasData.put("maxCount", QuotasCounterManager.getMaxCount(moduleId));
		if (null != counter) {
			Map<Integer, AtomicInteger> quotas = counter.getQuotas();
			if (null != quotas) {
				for (Map.Entry<Integer, AtomicInteger> quotasEntry : quotas.entrySet()) {
					quotasData.put(String.valueOf(quotasEntry.getKey()), quotasEntry.getValue().get());
				}
			}
		}
		return quotasData;
	}

	@SuppressWarnings("unchecked")
	@Command("update")
	public void updateQuotas(Map<String, Object> param) {
		// An absent or zero maxCount leaves the limits unchanged. A value that is not an Integer
		// counts as absent.
		Integer maxCount = ModuleUtils.getValueWithDefault(param, "maxCount", 0);
		if (maxCount != 0) {
			for (Module module : moduleManager.list()) {
				String moduleId = ModuleUtils.getUniqueIdFromModule(module);
				QuotasCounterManager.setMaxCount(moduleId, maxCount);
			}
		}
		// Per-module entries run after the global maxCount, so they override it. An entry with a
		// missing id, a missing count or a zero count is skipped.
		if (param.containsKey("moduleMaxCounts")) {
			for (Map<String, Object> moduleMaxCount : (List<Map<String, Object>>) param.get("moduleMaxCounts")) {
				String moduleId = (String) moduleMaxCount.get("moduleId");
				Integer count = (Integer) moduleMaxCount.get("maxCount");
				if (null != moduleId && null != count && count != 0)
					QuotasCounterManager.setMaxCount(moduleId, count);
			}
		}
		// A zero or absent duration keeps the current quota timer running unchanged.
		Integer timerDuration = ModuleUtils.getValueWithDefault(param, "timerDuration", 0);
		if (timerDuration != 0)
			QuotasCounterManager.resetTimerWithNewDuration(timerDuration);

	}

	/**
	 * Replies with the quota timer duration and the details of each counted module. An empty id
	 * list means every loaded module, and ids for which shouldCount is false are left out.
	 */
	@Command("state")
	public void listState(Notifier notifier, List<String> moduleIds) {
		Message<HashMap<String, Object>> msg = notifier.createMessage();
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		List<Map<String, Object>> modulesList = new ArrayList<Map<String, Object>>();
		dataMap.put("timerDuration", QuotasCounterManager.getTimerDuration());
		dataMap.put("modules", modulesList);
		if (moduleIds.isEmpty()) {
			for (Module module : moduleManager.list()) {
				String moduleId = ModuleUtils.getUniqueIdFromModule(module);
				if (QuotasCounterManager.shouldCount(moduleId))
					modulesList.add(getQuotasDetail(moduleId));
			}
		} else {
			for (String moduleId : moduleIds) {
				if (QuotasCounterManager.shouldCount(moduleId))
					modulesList.add(getQuotasDetail(moduleId));
			}
		}
		msg.setData(dataMap);
		notifier.write(msg);
	}

}
