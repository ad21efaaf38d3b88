'use strict';
// Stand-in for the app's backend: seed rows with fixed object ids, written only when absent.
const end = (y) => new Date(`${y}-12-31T23:59:59Z`);
const ptr = (className, objectId) => ({ __type: 'Pointer', className, objectId });
const svc = (nome, tipo, veiculo, ordem, extra) =>
  ({ nome, ativo: true, tipo: { tipo, veiculo }, ordem, default: false, ...extra });

const ROWS = {
  StatusCorrida: {
    procurando: { nome: 'Procurando motorista' }, aceita: { nome: 'Aceita' }, acaminho: { nome: 'A caminho' },
    iniciada: { nome: 'Iniciada' }, finalizada: { nome: 'Finalizada' }, cancelada: { nome: 'Cancelada' },
    cancMotor: { nome: 'Cancelada pelo motorista' }, cancPass: { nome: 'Cancelada pelo passageiro' },
  },
  MetodoPagamento: {
    VD5cfPDBvE: { nome: 'Cartão' }, f42a780b3c: { nome: 'Pix' }, KKmNHsKvow: { nome: 'Dinheiro' },
    Au76Z7CsIT: { nome: 'Maquininha (crédito)' }, QPwr0Un2Qr: { nome: 'Maquininha (débito)' }, qJ6dyVVMcC: { nome: 'Voucher' },
  },
  // current flag (tipo since horario h) and the next one
  Bandeira: { vWqycUFYzp: { tipo: 1, horario: 6, proxima: { tipo: 2, horario: 20 } } },
  // tarifaDinamica multiplies prices (fee), velocidadeMedia in km/h gives the time, pedagio = route has tolls
  Cidade: { saopaulo: { nome: 'São Paulo', tarifaDinamica: 1, velocidadeMedia: 25, pedagio: false } },
  Servicos: {
    svcCarro01: svc('Carro', 'transporte', 'carro', 1, { description: 'Viagem de carro para até 4 passageiros', default: true,
      tarifaBase: 5, precoKm: 1.8, precoMin: 0.3, tarifaMinima: 8, farePerStop: 2, tax: 0.5, appFee: 1.5, returnToOriginTax: 0 }),
    svcMoto01: svc('Moto', 'transporte', 'moto', 2, { description: 'Viagem de moto para 1 passageiro',
      tarifaBase: 3, precoKm: 1.1, precoMin: 0.15, tarifaMinima: 5, farePerStop: 1.5, tax: 0, appFee: 1, returnToOriginTax: 0 }),
    svcEntrega1: svc('Entrega Moto', 'entrega', 'moto', 3, { description: 'Entrega de pequenos volumes',
      tarifaBase: 4, precoKm: 1.2, precoMin: 0.1, tarifaMinima: 7, farePerStop: 2, tax: 0, appFee: 1, returnToOriginTax: 3.5,
      objectTransport: { maximumValue: 500, maximumWeight: 10, maximumWidth: 50, maximumHeight: 50, showMessage: true } }),
    svcPrest01: svc('Prestador', 'prestador-de-servico', 'carro', 4, { description: 'Serviço com preço combinado' }),
  },
  _User: { usrPassag1: { username: 'passageiro@pax.test', email: 'passageiro@pax.test', password: 'senha123' } },
  Cliente: {
    cliPassag1: { nome: 'Maria Silva', telefone: '+5511987654321', cpf: '52998224725', taxistaId: '', bloqueado: false,
      saldo: 0, pendencia: 0, user: ptr('_User', 'usrPassag1') },
  },
  Cartao: {
    cardVisa01: { cliente: ptr('Cliente', 'cliPassag1'), bandeira: 'visa', ultimosDigitos: '4242', validade: end(2030) },
    cardVenc01: { cliente: ptr('Cliente', 'cliPassag1'), bandeira: 'mastercard', ultimosDigitos: '5555', validade: end(2020) },
  },
  Cupom: {
    cupomValido: { codigo: 'BEMVINDO', ativo: true, validade: end(2030), desconto: 10, limitadoPorDestino: false },
    cupomVencido: { codigo: 'VENCIDO', ativo: true, validade: end(2020), desconto: 15, limitadoPorDestino: false },
  },
};

module.exports = async function seed() {
  const master = { useMasterKey: true };
  Parse.allowCustomObjectId = true; // only while seeding: new objects with an id are POSTed
  try {
    for (const [cls, rows] of Object.entries(ROWS)) {
      const ids = Object.keys(rows);
      const found = await new Parse.Query(cls).containedIn('objectId', ids).find(master);
      const have = new Set(found.map((o) => o.id));
      for (const id of ids.filter((i) => !have.has(i))) {
        const o = new Parse.Object(cls);
        o.id = id;
        await o.save(Parse._decode(null, rows[id]), master);
      }
    }
  } finally {
    Parse.allowCustomObjectId = false;
  }
  const config = await Parse.Config.get(master);
  if (config.get('cardPaymentDisabled') === undefined) await Parse.Config.save({ cardPaymentDisabled: false });
};
