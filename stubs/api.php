<?php
// A small local stand-in for the app's server, for development and manual runs only.
// Start: php -S 127.0.0.1:8080 -t stubs   (the app's base address is then http://127.0.0.1:8080)
// Books come from stubs/books.json; accounts, tokens, codes, hits and saved data live in
// stubs/data/store.json (created on first use). SMS codes are returned as devCode instead of
// being sent, and WeChat sign-in is a plain stand-in: any non-empty code signs in, no WeChat call.
// It is offered only when the stub is started with a WeChat app id:
//   WECHAT_APPID=wx0123456789 php -S 127.0.0.1:8080 -t stubs

header('Content-Type: application/json; charset=utf-8');
header('Cache-Control: no-store');

const STORE = __DIR__ . '/data/store.json';
const PHONE_RE = '/^1[3-9]\d{9}$/';
const CODE_TTL = 300;

$S = null;      // decoded store, loaded on demand by db()
$fp = null;     // locked store handle
$raw = '';

function db(): void {
    global $S, $fp, $raw;
    if ($S !== null) return;
    if (!is_dir(dirname(STORE))) @mkdir(dirname(STORE), 0700, true);
    $fp = fopen(STORE, 'c+');
    if (!$fp || !flock($fp, LOCK_EX)) reply(['ok' => false, 'msg' => '存储不可用']);
    $raw = stream_get_contents($fp);
    $S = json_decode($raw ?: '{}', true) ?: [];
    $S += ['nextId' => 1, 'users' => [], 'tokens' => [], 'codes' => [], 'hits' => [], 'data' => []];
}

function reply(array $o): void {
    global $S, $fp, $raw;
    if ($fp) {
        $json = json_encode($S, JSON_UNESCAPED_UNICODE | JSON_UNESCAPED_SLASHES | JSON_PRETTY_PRINT);
        if ($json !== $raw) { ftruncate($fp, 0); rewind($fp); fwrite($fp, $json); fflush($fp); }
        flock($fp, LOCK_UN); fclose($fp); $fp = null;
    }
    echo json_encode($o, JSON_UNESCAPED_UNICODE | JSON_UNESCAPED_SLASHES | JSON_PRESERVE_ZERO_FRACTION);
    exit;
}

function fail(string $msg): void { reply(['ok' => false, 'msg' => $msg]); }

function field(string $k): string { return trim((string)($_POST[$k] ?? '')); }

/** Character count and prefix of UTF-8 text without needing the mbstring extension. */
function ulen(string $s): int { return (int)preg_match_all('/./us', $s); }
function ucut(string $s, int $n): string { return preg_match('/^.{0,' . $n . '}/us', $s, $m) ? $m[0] : ''; }

function books(): array {
    $j = json_decode((string)@file_get_contents(__DIR__ . '/books.json'), true);
    return $j['books'] ?? [];
}

/** Public view of a stored user: phone is always a string. */
function pub(array $u): array {
    return ['id' => $u['id'], 'username' => $u['username'], 'nickname' => $u['nickname'], 'phone' => (string)($u['phone'] ?? '')];
}

function findUser(string $key, string $val): ?array {
    global $S;
    foreach ($S['users'] as $u) if ($val !== '' && strcasecmp((string)($u[$key] ?? ''), $val) === 0) return $u;
    return null;
}

function newUser(string $username, string $nickname, array $extra = []): array {
    global $S;
    $base = $username;
    while (findUser('username', $username)) $username = $base . '_' . random_int(100, 999);
    $id = $S['nextId']++;
    $u = ['id' => $id, 'username' => $username, 'nickname' => $nickname ?: $username, 'phone' => '', 'hash' => '',
          'created' => time()];
    $u = array_replace($u, $extra);
    $S['users'][(string)$id] = $u;
    return $u;
}

function session(array $u, string $msg = ''): void {
    global $S;
    $token = bin2hex(random_bytes(24));
    $S['tokens'][$token] = ['uid' => $u['id'], 't' => time()];
    reply(['ok' => true, 'token' => $token, 'user' => pub($u), 'msg' => $msg]);
}

/** The signed-in user for the X-Token header, or an error reply. */
function authed(): array {
    global $S;
    db();
    $t = trim((string)($_SERVER['HTTP_X_TOKEN'] ?? ''));
    $uid = ($t !== '' && isset($S['tokens'][$t])) ? $S['tokens'][$t]['uid'] : null;
    if ($uid === null || !isset($S['users'][(string)$uid])) fail('登录已过期');
    return $S['users'][(string)$uid];
}

/** Checks and consumes a code sent for this scene and phone. */
function useCode(string $scene, string $phone, string $code): void {
    global $S;
    if (!preg_match(PHONE_RE, $phone)) fail('请输入正确的 11 位手机号');
    if (!preg_match('/^\d{6}$/', $code)) fail('请输入 6 位验证码');
    $k = "$scene:$phone";
    $c = $S['codes'][$k] ?? null;
    if (!$c || $c['exp'] < time()) { unset($S['codes'][$k]); fail('验证码已失效，请重新获取'); }
    if (!hash_equals($c['code'], $code)) {
        if (++$S['codes'][$k]['tries'] >= 5) unset($S['codes'][$k]);
        fail('验证码错误');
    }
    unset($S['codes'][$k]);
}

$action = (string)($_GET['action'] ?? '');
$isPost = ($_SERVER['REQUEST_METHOD'] ?? 'GET') === 'POST';
$postOnly = ['register', 'login', 'logout', 'me', 'save', 'phone_send', 'phone_login', 'phone_bind', 'wechat_login'];
if (in_array($action, $postOnly, true) && !$isPost) fail('请使用 POST 请求');

switch ($action) {
    case 'library':
        $keep = ['id', 'title', 'author', 'subtitle', 'description', 'tags', 'category', 'status', 'featured', 'chapterCount',
                 'totalWords', 'coverFrom', 'coverTo', 'latestChapter', 'latestTitle', 'score', 'readers', 'remote'];
        $list = array_map(fn($b) => array_intersect_key($b, array_flip($keep)), books());
        reply(['ok' => true, 'books' => $list]);

    case 'book':
        $id = (string)($_GET['id'] ?? '');
        foreach (books() as $b) {
            if ($b['id'] !== $id) continue;
            foreach (['featured', 'latestChapter', 'latestTitle', 'score', 'readers', 'remote'] as $k) unset($b[$k]);
            reply(['ok' => true, 'book' => $b]);
        }
        fail('没有找到这本书');

    case 'hit':
        $book = (string)($_GET['book'] ?? '');
        $no = (int)($_GET['no'] ?? 0);
        if ($book === '' || $no < 1) fail('参数错误');
        db();
        $k = "$book:$no";
        $S['hits'][$k] = ($S['hits'][$k] ?? 0) + 1;
        reply(['ok' => true]);

    case 'auth_config':
        $wx = (string)getenv('WECHAT_APPID');
        reply(['ok' => true, 'phone' => ['enabled' => true, 'smsReady' => false, 'dev' => true],
               'wechat' => ['enabled' => $wx !== '', 'appId' => $wx]]);

    case 'register':
        $username = field('username'); $password = (string)($_POST['password'] ?? ''); $nickname = field('nickname');
        if (ulen($username) < 3 || ulen($username) > 32) fail('用户名需为 3–32 个字符');
        if (strlen($password) < 6) fail('密码至少 6 位');
        db();
        if (findUser('username', $username)) fail('用户名已被占用');
        $u = newUser($username, ucut($nickname, 32), ['hash' => password_hash($password, PASSWORD_DEFAULT)]);
        session($u, '注册成功');

    case 'login':
        $username = field('username'); $password = (string)($_POST['password'] ?? '');
        db();
        $u = findUser('username', $username);
        if (!$u || $u['hash'] === '' || !password_verify($password, $u['hash'])) fail('用户名或密码错误');
        session($u, '登录成功');

    case 'logout':
        db();
        unset($S['tokens'][trim((string)($_SERVER['HTTP_X_TOKEN'] ?? ''))]);
        reply(['ok' => true]);

    case 'me':
        $u = authed();
        $saved = $S['data'][(string)$u['id']]['json'] ?? '{}';
        reply(['ok' => true, 'user' => pub($u), 'data' => json_decode($saved) ?: new stdClass()]);

    case 'save':
        $u = authed();
        $body = (string)($_POST['data'] ?? '');
        if (strlen($body) > 512 * 1024) fail('数据过大');
        if (!(json_decode($body) instanceof stdClass)) fail('数据格式错误');
        $at = (int)floor(microtime(true) * 1000);
        $S['data'][(string)$u['id']] = ['json' => $body, 'updatedAt' => $at];
        reply(['ok' => true, 'updatedAt' => $at]);

    case 'phone_send':
        $phone = field('phone'); $scene = field('scene') === 'bind' ? 'bind' : 'login';
        if (!preg_match(PHONE_RE, $phone)) fail('请输入正确的 11 位手机号');
        db();
        $code = sprintf('%06d', random_int(0, 999999));
        $S['codes']["$scene:$phone"] = ['code' => $code, 'exp' => time() + CODE_TTL, 'tries' => 0];
        reply(['ok' => true, 'devCode' => $code, 'msg' => '开发模式：验证码未真正发送']);

    case 'phone_login':
        $phone = field('phone');
        db();
        useCode('login', $phone, field('code'));
        $u = findUser('phone', $phone) ?? newUser('u' . $phone, '读者' . substr($phone, -4), ['phone' => $phone]);
        session($u, '登录成功');

    case 'phone_bind':
        $u = authed();
        $phone = field('phone');
        useCode('bind', $phone, field('code'));
        $other = findUser('phone', $phone);
        if ($other && $other['id'] !== $u['id']) fail('该手机号已绑定其他账号');
        $S['users'][(string)$u['id']]['phone'] = $phone;
        reply(['ok' => true, 'user' => pub($S['users'][(string)$u['id']]), 'msg' => '手机号绑定成功']);

    case 'wechat_login':
        $code = field('code');
        if ($code === '') fail('缺少微信授权码');
        db();
        $key = 'wx_' . substr(hash('sha256', $code), 0, 16);
        $u = findUser('wechat', $key) ?? newUser($key, '微信读者' . substr($key, -4), ['wechat' => $key]);
        session($u, '登录成功');

    default:
        fail('未知操作：' . $action);
}
