'use strict';
// Stand-in for the app's backend: Parse Server 9 on PostgreSQL with the app's cloud code and seed data.
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');

const PORT = Number(process.env.PARSE_PORT || 1337);
const URL = `http://127.0.0.1:${PORT}/parse`;

async function main() {
  const server = new ParseServer({
    appId: 'pax',
    clientKey: 'pax-client',
    restAPIKey: 'pax-client', // REST callers may send either header
    masterKey: 'pax-master',
    databaseURI: process.env.PARSE_DATABASE_URI || 'postgres://pax:pax@localhost:5432/pax',
    serverURL: URL,
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    allowCustomObjectId: true,
    logLevel: process.env.PARSE_LOG_LEVEL || 'error',
  });
  await server.start();
  const parseApp = server.app; // also points the in-process Parse SDK at the server
  let ready = false;
  const app = express();
  app.get('/parse/health', (req, res, next) => (ready ? next() : res.status(503).json({ status: 'seeding' })));
  app.use('/parse', parseApp);
  const http = await new Promise((ok) => { const s = app.listen(PORT, '127.0.0.1', () => ok(s)); });

  const have = new Set((await Parse.Schema.all()).map((s) => s.className));
  if (!have.has('Corrida')) await new Parse.Schema('Corrida').save(); // clients may not create classes
  await require('./seed')();
  ready = true;
  console.log(`parse-server ready at ${URL}`);

  const stop = () => { http.close(() => process.exit(0)); http.closeAllConnections(); setTimeout(() => process.exit(0), 3000).unref(); };
  process.on('SIGTERM', stop);
  process.on('SIGINT', stop);
}

main().catch((e) => { console.error(e); process.exit(1); });
