// The bundled page in jsdom, with the two Android bridges as doubles.
import { test } from 'node:test';
import assert from 'node:assert/strict';
import { readFileSync } from 'node:fs';
import { JSDOM } from 'jsdom';

const html = readFileSync(new URL('../../main/assets/index.html', import.meta.url), 'utf8');
const pad = n => String(n).padStart(2, '0');
const key = d => `${d.getFullYear()}-${pad(d.getMonth() + 1)}-${pad(d.getDate())}`;
const today = key(new Date());

function open(saved = '', canUse = true) {
  const store = { saved, getState: () => store.saved, setState: json => { store.saved = json; } };
  const { window } = new JSDOM(html, {
    runScripts: 'dangerously',
    beforeParse(win) {
      win.AndroidStore = store;
      win.Commercial = { licenseStatus: () => JSON.stringify({ canUse, licensed: false, trialDaysLeft: canUse ? 7 : 0, message: '' }) };
    }
  });
  const $ = id => window.document.getElementById(id);
  const addPlan = (name, times, schedule = 'daily', setup = () => {}) => {
    $('plan-name').value = name;
    $('plan-times').innerHTML = '';
    times.forEach(() => $('add-time').click());
    const rows = $('plan-times').querySelectorAll('.row');
    times.forEach((time, i) => { rows[i].querySelector('.time').value = time; rows[i].querySelector('.dose').value = '1片'; });
    $('plan-schedule').value = schedule;
    setup($);
    $('save-plan').click();
  };
  const tasks = () => [...$('today-list').querySelectorAll('.row')].map(row => row.querySelector('.grow').textContent);
  const checks = () => [...$('today-list').querySelectorAll('button.check')];
  return { window, $, store, state: () => JSON.parse(store.saved), addPlan, tasks, checks };
}

test('a new state holds 橘宝 and added plans show in the widget order', () => {
  const page = open();
  assert.equal(page.state().pets.collection[0].name, '橘宝');
  page.addPlan('阿司匹林', ['20:00', '08:00']);
  page.addPlan('钙片', ['08:00']);
  // Time first, then name in code-unit order, as MedicationWidgetProvider.tasksForToday.
  assert.deepEqual(page.tasks(), ['钙片08:00 · 1片', '阿司匹林08:00 · 1片', '阿司匹林20:00 · 1片']);
  const plan = page.state().plans[0];
  assert.equal(plan.startDate, today);
  assert.deepEqual(plan.times.map(t => t.time), ['20:00', '08:00']);
});

test('checking every task saves the widget keys and rewards once a day', () => {
  const page = open();
  page.addPlan('维生素D', ['08:00', '21:00']);
  const plan = page.state().plans[0];
  page.checks()[0].click();
  assert.equal(page.state().rewards.foodTotal, 0);
  page.checks()[1].click();
  let state = page.state();
  assert.equal(state.checks[`${today}|${plan.id}::t1`], true);
  assert.equal(state.checks[`${today}|${plan.id}::t2`], true);
  assert.equal(state.rewards.foodTotal, 1);
  assert.equal(state.rewards.unseen, true);
  assert.equal(state.pets.collection[0].foodEarned, 1);
  assert.equal(state.pets.collection[0].rewardDates[today], true);
  page.checks()[1].click();
  page.checks()[1].click();
  state = page.state();
  assert.equal(state.rewards.foodTotal, 1);
  assert.equal(state.pets.collection[0].foodEarned, 1);
  page.$('food-dot').parentNode.click();
  assert.equal(page.state().rewards.unseen, false);
});

test('plans not due today do not show', () => {
  const page = open();
  const yesterday = new Date();
  yesterday.setDate(yesterday.getDate() - 1);
  page.addPlan('只吃一次', ['09:00'], 'once', $ => { $('plan-start').value = key(yesterday); });
  page.addPlan('每周', ['09:00'], 'weekdays', $ => {
    $('weekday-box').querySelectorAll('input').forEach(box => { box.checked = +box.value !== new Date().getDay(); });
  });
  page.addPlan('隔天', ['09:00'], 'interval', $ => { $('plan-start').value = key(yesterday); });
  assert.equal(page.state().plans.length, 3);
  assert.deepEqual(page.tasks(), []);
});

test('without a usable licence a check-off is refused', () => {
  const saved = JSON.stringify({ plans: [{ id: 'p1', name: '药', enabled: true, startDate: today, endDate: '', schedule: 'daily', interval: 2, weekdays: [], times: [{ id: 't1', time: '08:00', dose: '1片' }] }], checks: {} });
  const page = open(saved, false);
  page.checks()[0].click();
  assert.deepEqual(JSON.parse(page.store.saved).checks, {});
  assert.match(page.$('today-notice').textContent, /激活码/);
});
