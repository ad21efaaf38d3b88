'use strict';
// Stand-in for the app's backend: the cloud functions and the ride trigger the passenger app calls.
const master = { useMasterKey: true };
const round2 = (v) => Math.round(v * 100) / 100;
const valid = (o) => o.get('validade') > new Date();
const find = (cls, id) => (id ? new Parse.Query(cls).equalTo('objectId', id).first(master) : undefined);

function haversine([la1, lo1], [la2, lo2]) {
  const r = Math.PI / 180;
  const a = Math.sin(((la2 - la1) * r) / 2) ** 2 + Math.cos(la1 * r) * Math.cos(la2 * r) * Math.sin(((lo2 - lo1) * r) / 2) ** 2;
  return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(a)));
}

// Google encoded polyline format (precision 1e5)
function encodePolyline(points) {
  let out = '';
  let prev = [0, 0];
  for (const p of points) {
    const e5 = p.map((v) => Math.round(v * 1e5));
    for (let i = 0; i < 2; i++) {
      let v = e5[i] - prev[i];
      v = v < 0 ? ~(v << 1) : v << 1;
      for (; v >= 0x20; v >>= 5) out += String.fromCharCode((0x20 | (v & 0x1f)) + 63);
      out += String.fromCharCode(v + 63);
    }
    prev = e5;
  }
  return out;
}

async function validCoupon(id) {
  const c = await find('Cupom', id);
  if (!c || !c.get('ativo') || !valid(c)) throw new Parse.Error(255, 'invalid coupon');
  return c;
}

Parse.Cloud.define('fareEstimateNew', async ({ params: p }) => {
  // waypoints arrive as Parse.GeoPoint, {__type:'GeoPoint', latitude, longitude} or {latitude, longitude}
  const pts = [[p.lat1, p.lng1], ...(p.waypoints || []).map((w) => [w.latitude, w.longitude])];
  if (p.lat2 != null) pts.push([p.lat2, p.lng2]);
  const points = pts.map((q) => q.map(Number));
  if (points.flat().some((v) => !Number.isFinite(v))) throw new Parse.Error(Parse.Error.INVALID_JSON, 'invalid coordinates');
  const stops = (p.waypoints || []).length;
  const city = await new Parse.Query('Cidade').ascending('createdAt').first(master);
  const fee = city?.get('tarifaDinamica') ?? 1;
  let distance = Number(p.distance);
  if (p.distance == null || !Number.isFinite(distance)) {
    distance = Math.round(points.slice(1).reduce((s, q, i) => s + haversine(points[i], q), 0));
  }
  let time = Number(p.time);
  if (p.time == null || !Number.isFinite(time)) time = Math.round(distance / ((city?.get('velocidadeMedia') || 25) / 3.6));
  const coupon = p.cupomId ? await validCoupon(p.cupomId) : null;
  const client = await find('Cliente', p.clienteId);
  const flag = await find('Bandeira', 'vWqycUFYzp');
  const flags = flag && {
    current: { tipo: flag.get('tipo'), horario: flag.get('horario') },
    next: flag.get('proxima') || { tipo: flag.get('tipo'), horario: flag.get('horario') },
  };
  const list = await new Parse.Query('Servicos').equalTo('ativo', true).ascending('ordem').find(master);
  let hasToll = !!city?.get('pedagio');
  const services = list.map((s) => {
    hasToll = hasToll || !!s.get('pedagio');
    if (typeof s.get('tarifaBase') !== 'number') return { service: s, manual: true, fee, flags, stops };
    const farePerStop = s.get('farePerStop') || 0;
    const tax = s.get('tax') || 0;
    const fare = s.get('tarifaBase') + (s.get('precoKm') * distance) / 1000 + (s.get('precoMin') * time) / 60 + farePerStop * stops;
    const price = round2(Math.max(fare * fee, s.get('tarifaMinima') || 0) + tax);
    const desconto = coupon ? round2((price * coupon.get('desconto')) / 100) : 0;
    return {
      service: s, price: price.toFixed(2), finalPrice: round2(price - desconto), tax, farePerStop, desconto, fee,
      appFee: s.get('appFee') || 0, returnToOriginTax: s.get('returnToOriginTax') || 0, stops, flags,
    };
  });
  const result = { services, distance, time, city: city?.id, polyline: encodePolyline(points), hasToll, pending: client?.get('pendencia') || 0 };
  if (coupon) result.promotion = { id: coupon.id, isLimitedPerDestinations: String(!!coupon.get('limitadoPorDestino')) };
  return result;
});

Parse.Cloud.define('capturePaymentPendent', async ({ params: { clientId, cardId } }) => {
  const client = await find('Cliente', clientId);
  if (!client) throw new Parse.Error(Parse.Error.SCRIPT_FAILED, 'Cliente não encontrado');
  const card = await find('Cartao', cardId);
  if (!card || card.get('cliente')?.id !== client.id) throw new Parse.Error(Parse.Error.SCRIPT_FAILED, 'Cartão não encontrado');
  if (!valid(card)) throw new Parse.Error(667, 'Cartão vencido');
  client.set('pendencia', 0);
  await client.save(null, master);
  return true;
});

// A new ride is checked against the stored client, coupon and card; updates (cancel, accelerate) pass.
Parse.Cloud.beforeSave('Corrida', async ({ object: ride, original }) => {
  if (original) return;
  const client = await find('Cliente', ride.get('cliente')?.id);
  if (!client) throw new Parse.Error(209, 'Cliente não encontrado');
  if (client.get('bloqueado')) throw new Parse.Error(266, 'Cliente bloqueado');
  if (!client.get('cpf')) throw new Parse.Error(303, 'CPF não cadastrado');
  const debt = client.get('pendencia') || 0;
  if (debt > 0) throw new Parse.Error(666, String(debt));
  if (ride.get('cupom')) await validCoupon(ride.get('cupom').id);
  if (ride.get('paymentVariation')?.credits !== undefined && !((client.get('saldo') || 0) > 0)) {
    throw new Parse.Error(201, 'Saldo insuficiente');
  }
  if (ride.get('metodoPagamento')?.id === 'VD5cfPDBvE' && ride.get('cartao')) {
    const card = await find('Cartao', ride.get('cartao').id);
    if (card && !valid(card)) throw new Parse.Error(4998, 'Cartão vencido');
  }
});
