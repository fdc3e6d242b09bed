const test = require('node:test');
const assert = require('node:assert');
const C = require('../../main/assets/game/canastra.js');

// Player 0's turn, already drawn, with the given hand and sequences.
function table(hand, games) {
  return {hands: [hand, ['2C', '9D']], games: [games || [], []], discard: ['5C'], stock: ['7D', '8D'], turn: 0, drawn: true, moves: 0, over: false, out: -1};
}

test('a deal gives 11 cards each, one to the discard pile and the rest to the stock', () => {
  const g = C.deal();
  assert.deepStrictEqual([g.hands[0].length, g.hands[1].length, g.discard.length, g.stock.length], [11, 11, 1, 81]);
  assert.strictEqual(g.turn, 0);
});

test('a sequence is one suit, consecutive, no rank twice, the ace low or high but not round the corner', () => {
  assert.deepStrictEqual(C.sequence(['5H', '3H', '4H']), ['3H', '4H', '5H']);
  assert.deepStrictEqual(C.sequence(['2S', '1S', '3S']), ['1S', '2S', '3S']);
  assert.deepStrictEqual(C.sequence(['1S', '13S', '12S']), ['12S', '13S', '1S']);
  for (const refused of [['3H', '4S', '5H'], ['3H', '4H', '6H'], ['3H', '4H', '4H', '5H'], ['13S', '1S', '2S'], ['3H', '4H']])
    assert.strictEqual(C.sequence(refused), null, refused.join());
});

test('laying down and adding take the cards from the hand; a refused move says why and changes nothing', () => {
  const g = table(['3H', '4H', '5H', '6H', '9S', '10S']);
  assert.strictEqual(C.act(g, 0, 'lay', [0, 1, 5]), 'Sequência inválida');
  assert.strictEqual(g.hands[0].length, 6);
  assert.strictEqual(C.act(g, 0, 'lay', [0, 1, 2]), null);
  assert.strictEqual(C.act(g, 0, 'add', {seq: 0, cards: [0]}), null);
  assert.deepStrictEqual(g.games[0], [['3H', '4H', '5H', '6H']]);
  assert.deepStrictEqual(g.hands[0], ['9S', '10S']);
  assert.strictEqual(C.act(g, 1, 'discard', 0), 'Aguarde a sua vez');
});

test('you take from the stock or the discard pile before anything else, and discarding passes the turn', () => {
  const g = table(['3H', '9S']);
  g.drawn = false;
  assert.strictEqual(C.act(g, 0, 'discard', 0), 'Compre uma carta ou pegue o lixo primeiro');
  assert.strictEqual(C.act(g, 0, 'take'), null);
  assert.deepStrictEqual([g.hands[0].length, g.discard.length], [3, 0]);
  assert.strictEqual(C.act(g, 0, 'draw'), 'Você já comprou nesta vez');
  assert.strictEqual(C.act(g, 0, 'discard', 0), null);
  assert.deepStrictEqual([g.turn, g.drawn, g.moves, g.over], [1, false, 2, false]);
});

test('without a canastra the hand may not be emptied; with one, going out ends the match and scores', () => {
  const g = table(['3H', '4H', '5H', '9S']);
  assert.strictEqual(C.act(g, 0, 'lay', [0, 1, 2]), 'Sem canastra você não pode ficar sem cartas');
  g.games[0] = [['1C', '2C', '3C', '4C', '5C', '6C', '7C']];
  assert.strictEqual(C.act(g, 0, 'lay', [0, 1, 2]), null);
  assert.strictEqual(C.act(g, 0, 'discard', 0), null);
  assert.deepStrictEqual([g.over, g.out], [true, 0]);
  assert.strictEqual(C.score(g, 0), 70 + 100 + 30 + 100);
  assert.strictEqual(C.score(g, 1), -20);
  assert.match(C.summary(g, ['Você', 'Computador']), /Você: 300 pontos \(bateu\)[^]*Canastras: 1[^]*Vitória de Você$/);
});

test('the match ends when the stock is empty at the end of a turn', () => {
  const g = table(['3H', '9S', '4C']);
  g.stock = [];
  assert.strictEqual(C.act(g, 0, 'discard', 1), null);
  assert.deepStrictEqual([g.over, g.out, g.turn], [true, -1, 0]);
  assert.match(C.summary(g, ['A', 'B']), /Empate$/);
});

test('the computer takes from the stock, lays its runs, extends its sequences, discards and passes the turn', () => {
  const g = table(['2C', '9D'], []);
  g.turn = 1; g.drawn = false; g.stock = ['3D', '8S'];
  g.hands[1] = ['7S', '9H', '10H', '11H', '1H', '13D'];
  g.games[1] = [['4S', '5S', '6S']];
  C.computer(g, 1);
  assert.deepStrictEqual(g.games[1], [['4S', '5S', '6S', '7S', '8S'], ['9H', '10H', '11H']]);
  assert.deepStrictEqual([g.hands[1], g.discard], [['13D'], ['5C', '1H']]);
  assert.deepStrictEqual([g.turn, g.drawn, g.stock, g.over], [0, false, ['3D'], false]);
});
